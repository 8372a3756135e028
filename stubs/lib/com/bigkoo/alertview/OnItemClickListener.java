/*
 * Stand-in for AlertView's item listener (see AlertView).
 */
package com.bigkoo.alertview;

public interface OnItemClickListener {

    void onItemClick(Object o, int position);
}
