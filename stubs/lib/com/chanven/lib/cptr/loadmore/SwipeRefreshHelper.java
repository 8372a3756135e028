/*
 * Stand-in for SwipeRefreshHelper of the pull-to-refresh library com.chanven.lib.cptr, which no registry serves: the app only
 * declares a field of this type and never uses it.
 */
package com.chanven.lib.cptr.loadmore;

/**
 * Has no constructor or method here, unlike the library class.
 */
public class SwipeRefreshHelper {
}
