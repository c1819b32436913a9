/*
 * Exercises the configuration's routing setup directly, without a Spring context. One test expects
 * start-up to be refused when the pool list is missing or empty. The other passes one entry per
 * driver type and checks how each pool is tuned. The tuning covers pool size, validation query,
 * prepared-statement caching, Oracle timeouts and SQL merging in statistics.
 */
package com.af.v4.system.common.datasource.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.core.exception.CheckedException;
import com.af.v4.system.common.datasource.MyDruidDataSource;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The refused start and the pool rules of {@link DynamicDataSourceConfig#routingDataSource()}.
 */
class DynamicDataSourceConfigTest {

	@Test
	void refusesNoOrEmptyList() {
		DynamicDataSourceConfig config = new DynamicDataSourceConfig();
		// No list was ever set, so the list is null, and that must fail the same way as an empty
		// one.
		assertTrue(assertThrows(CheckedException.class, config::routingDataSource).getMessage().contains("数据源加载失败"));
		config.setDataSourceList(List.of());
		assertTrue(assertThrows(CheckedException.class, config::routingDataSource).getMessage().contains("数据源加载失败"));
	}

	@Test
	void tunesEachPoolByItsDriver() {
		MyDruidDataSource sqlServer = entry("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		MyDruidDataSource clickHouse = entry("com.clickhouse.jdbc.ClickHouseDriver");
		MyDruidDataSource oracle = entry("oracle.jdbc.OracleDriver");
		MyDruidDataSource mysql = entry("com.mysql.cj.jdbc.Driver");
		MyDruidDataSource own = entry("org.h2.Driver");
		// A validation query set up front must survive, while entries left blank get one chosen
		// from their driver.
		own.setValidationQuery("values 1");
		DynamicDataSourceConfig config = new DynamicDataSourceConfig();
		// Pool settings come from the config, so maxActive 20 is expected on every entry, mysql
		// included.
		config.setMaxActive(20);
		config.setConnectTimeout(5000);
		config.setDataSourceList(List.of(sqlServer, clickHouse, oracle, mysql, own));
		config.routingDataSource();

		assertEquals(20, mysql.getMaxActive());
		assertEquals(3, mysql.getMinIdle());
		assertEquals("select 1", sqlServer.getValidationQuery());
		assertEquals("select 1", clickHouse.getValidationQuery());
		assertEquals("select 1 from dual", oracle.getValidationQuery());
		assertEquals("select 1 from dual", mysql.getValidationQuery());
		assertEquals("values 1", own.getValidationQuery());
		// Only SQL Server, ClickHouse and Oracle get statement caching, at 20 per connection;
		// MySQL stays uncached.
		for (MyDruidDataSource cached : List.of(sqlServer, clickHouse, oracle)) {
			assertEquals(20, cached.getMaxPoolPreparedStatementPerConnectionSize());
			assertTrue(cached.isPoolPreparedStatements());
		}
		assertEquals(false, mysql.isPoolPreparedStatements());
		Properties oracleProperties = oracle.getConnectProperties();
		// The Oracle connect timeout echoes the config's 5000 as a string, and its read timeout is
		// 30000.
		assertEquals("5000", oracleProperties.getProperty("oracle.net.CONNECT_TIMEOUT"));
		assertEquals("30000", oracleProperties.getProperty("oracle.jdbc.ReadTimeout"));
		// Oracle-only properties must not leak into other pools.
		assertNull(mysql.getConnectProperties().getProperty("oracle.jdbc.ReadTimeout"));
		// ClickHouse alone gets SQL merging in statistics turned off.
		assertEquals("false", clickHouse.getConnectProperties().getProperty("druid.stat.mergeSql"));
		assertEquals("true", sqlServer.getConnectProperties().getProperty("druid.stat.mergeSql"));
	}

	/**
	 * Names each entry after its driver, keeping the five names distinct.
	 */
	private static MyDruidDataSource entry(String driverClassName) {
		MyDruidDataSource item = new MyDruidDataSource();
		item.setName(driverClassName);
		item.setDriverClassName(driverClassName);
		return item;
	}
}
