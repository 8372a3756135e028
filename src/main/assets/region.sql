CREATE TABLE province (code TEXT PRIMARY KEY, name TEXT NOT NULL);
CREATE TABLE city (code TEXT PRIMARY KEY, name TEXT NOT NULL, province_code TEXT NOT NULL);
CREATE TABLE district (code TEXT PRIMARY KEY, name TEXT NOT NULL, city_code TEXT NOT NULL);
INSERT INTO province VALUES ('320000', '江苏省'), ('330000', '浙江省'), ('440000', '广东省');
INSERT INTO city VALUES ('320100', '南京市', '320000'), ('320500', '苏州市', '320000'),
    ('330100', '杭州市', '330000'), ('330200', '宁波市', '330000'),
    ('440100', '广州市', '440000'), ('440300', '深圳市', '440000');
INSERT INTO district VALUES ('320102', '玄武区', '320100'), ('320104', '秦淮区', '320100'),
    ('320506', '吴中区', '320500'), ('320508', '姑苏区', '320500'),
    ('330102', '上城区', '330100'), ('330106', '西湖区', '330100'),
    ('330203', '海曙区', '330200'), ('330205', '江北区', '330200'),
    ('440104', '越秀区', '440100'), ('440106', '天河区', '440100'),
    ('440303', '罗湖区', '440300'), ('440304', '福田区', '440300'), ('440305', '南山区', '440300');
