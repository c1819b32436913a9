/*
 * Starts the application, then connects once through the routing DataSource for every entry in the
 * configured list. Each entry's name is held for the thread only around its own connection, and
 * the URL printed shows which database that name routed to.
 */
package com.af.v4.system;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.MyDruidDataSource;
import com.af.v4.system.common.datasource.config.DynamicDataSourceConfig;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The host that loads the module and prints the URL each configured database's name reaches.
 */
@SpringBootApplication
public class ExampleApplication {

	public static void main(String[] args) throws SQLException {
		// The context is closed on exit, which also shuts down the pools.
		try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
			DataSource dataSource = context.getBean(DataSource.class);
			for (MyDruidDataSource item : context.getBean(DynamicDataSourceConfig.class).getDataSourceList()) {
				// Routing is decided when getConnection runs, so the name must be set before that
				// call.
				DynamicDataSource.setDataSource(item.getName());
				try (Connection connection = dataSource.getConnection()) {
					System.out.println(item.getName() + " -> " + connection.getMetaData().getURL());
				} finally {
					// Runs even when connecting fails, so the next entry never inherits this name.
					DynamicDataSource.clearDataSource();
				}
			}
		}
	}
}
