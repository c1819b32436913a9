package com.af.v4.system.common.datasource;

import com.alibaba.druid.pool.DruidDataSource;

/**
 * One entry of "db.dataSourceList": a Druid pool bound from the settings.
 */
public class MyDruidDataSource extends DruidDataSource {
}
