/*
 * Builds the application's primary routing data source from Druid pools bound under the "db"
 * configuration prefix. routingDataSource first checks that at least one pool is configured. It
 * then passes each pool through setProperties, which applies shared sizing, timeouts, validation
 * and stat filters, and registers the pool by name in a map handed to DynamicDataSource, with the
 * first entry as the fallback. The Integer fields hold overrides shared by every pool, and a null
 * keeps the built-in default. Configuration binding fills these fields through the setters before
 * the bean method reads them.
 */
package com.af.v4.system.common.datasource.config;

import com.af.v4.system.common.core.exception.CheckedException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.MyDruidDataSource;
import com.alibaba.druid.pool.DruidAbstractDataSource;
import com.alibaba.druid.pool.DruidDataSource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Configuration
@ConfigurationProperties(prefix = "db")
@Component
public class DynamicDataSourceConfig {

	/**
	 * Each entry is a separate pool, and its name becomes its routing key.
	 */
	private List<MyDruidDataSource> dataSourceList;
	private List<String> subClass;
	/**
	 * Left null when the matching db.* key is absent, so setProperties uses its fallback.
	 */
	private Integer initialSize;
	private Integer minIdle;
	private Integer maxActive;
	private Integer maxWait;
	private Integer connectTimeout;
	private Integer socketTimeout;

	/**
	 * Marked primary so that a plain injection point of a matching type receives this router
	 * rather than another candidate.
	 */
	@Bean
	@Primary
	public DynamicDataSource routingDataSource() {
		// A null or empty list is rejected here.
		if (Optional.ofNullable(dataSourceList).filter(list -> !list.isEmpty()).isEmpty()) {
			throw new CheckedException("服务启动失败：数据源加载失败，请检查项目是否正确加载了nacos中心对应的业务配置");
		}
		Map<Object, Object> targetDataSources = new HashMap<>(dataSourceList.size());
		dataSourceList.forEach(item -> {
			setProperties(item);
			// Keys come from getName, so two entries with the same name leave only the later one
			// reachable by key, though both are still configured.
			targetDataSources.put(item.getName(), item);
		});
		// List order matters: the entry at index 0 serves as the default target.
		return new DynamicDataSource(dataSourceList.get(0), targetDataSources);
	}

	private void setProperties(DruidDataSource item) {
		Properties connectProperties = new Properties();
		// Each pool setting falls back to its default when unset, e.g. no db.maxActive gives 8.
		item.setInitialSize(Objects.requireNonNullElse(initialSize, 3));
		item.setMinIdle(Objects.requireNonNullElse(minIdle, 3));
		item.setMaxActive(Objects.requireNonNullElse(maxActive, DruidAbstractDataSource.DEFAULT_MAX_ACTIVE_SIZE));
		item.setMaxWait(Objects.requireNonNullElse(maxWait, 60000));
		item.setConnectTimeout(Objects.requireNonNullElse(connectTimeout, DruidAbstractDataSource.DEFAULT_TIME_CONNECT_TIMEOUT_MILLIS));
		item.setSocketTimeout(Objects.requireNonNullElse(socketTimeout, 30000));
		item.setTimeBetweenEvictionRunsMillis(DruidAbstractDataSource.DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS);
		item.setMinEvictableIdleTimeMillis(180000L);
		item.setTestWhileIdle(true);
		item.setTestOnBorrow(false);
		item.setTestOnReturn(false);
		item.setUseUnfairLock(true);
		// Matching is a case-sensitive substring test on the driver class name, so "clickhouse"
		// must appear in lower case and "SQLServer" and "Oracle" with those capitals.
		String driverClassName = item.getDriverClassName();
		if (driverClassName.contains("SQLServer")
				|| driverClassName.contains("Oracle")
				|| driverClassName.contains("clickhouse")) {
			item.setPoolPreparedStatements(true);
			// Caches up to 20 prepared statements on each connection for these three driver
			// families only.
			item.setMaxPoolPreparedStatementPerConnectionSize(20);
			if (driverClassName.contains("SQLServer") || driverClassName.contains("clickhouse")) {
				item.setValidationQuery("select 1");
			} else {
				// Oracle driver takes its timeouts from connection properties
				connectProperties.setProperty("oracle.net.CONNECT_TIMEOUT", String.valueOf(item.getConnectTimeout()));
				connectProperties.setProperty("oracle.jdbc.ReadTimeout", String.valueOf(item.getSocketTimeout()));
			}
		}
		// Runs after the branch above, so SQLServer and clickhouse entries already hold "select
		// 1". Any other entry whose query still equals Druid's default, for example an Oracle
		// entry with none configured, gets the dual-table probe.
		if (Objects.equals(item.getValidationQuery(), DruidAbstractDataSource.DEFAULT_VALIDATION_QUERY)) {
			item.setValidationQuery("select 1 from dual");
		}
		try {
			// The checked SQLException is rethrown unchecked so that a bad filter list fails bean
			// creation.
			item.setFilters("stat,slf4j");
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		// SQL merging for stats is turned off only for clickhouse drivers.
		boolean isMergeSql = !driverClassName.contains("clickhouse");
		connectProperties.setProperty("druid.stat.mergeSql", String.valueOf(isMergeSql));
		// Statements taking longer than 5000 ms are reported as slow by the stat filter.
		connectProperties.setProperty("druid.stat.slowSqlMilli", "5000");
		item.setConnectProperties(connectProperties);
	}

	public List<MyDruidDataSource> getDataSourceList() {
		return dataSourceList;
	}

	public void setDataSourceList(List<MyDruidDataSource> dataSourceList) {
		this.dataSourceList = dataSourceList;
	}

	public Integer getInitialSize() {
		return initialSize;
	}

	public void setInitialSize(Integer initialSize) {
		this.initialSize = initialSize;
	}

	public Integer getMinIdle() {
		return minIdle;
	}

	public void setMinIdle(Integer minIdle) {
		this.minIdle = minIdle;
	}

	public Integer getMaxActive() {
		return maxActive;
	}

	public void setMaxActive(Integer maxActive) {
		this.maxActive = maxActive;
	}

	public Integer getMaxWait() {
		return maxWait;
	}

	public void setMaxWait(Integer maxWait) {
		this.maxWait = maxWait;
	}

	public Integer getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(Integer connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public Integer getSocketTimeout() {
		return socketTimeout;
	}

	public void setSocketTimeout(Integer socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public List<String> getSubClass() {
		return subClass;
	}

	public void setSubClass(List<String> subClass) {
		this.subClass = subClass;
	}
}
