/*
 * Picks the target pool per connection from a name held for the current thread. Callers set the
 * name with setDataSource before getConnection and clear it afterwards.
 */
package com.af.v4.system.common.datasource;

import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * Routes each connection to the data source named for the current thread, or to the default one.
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

	/**
	 * Static and per thread, so one thread's choice never changes another thread's routing.
	 */
	private static final ThreadLocal<String> CONTEXT_HOLDER = new ThreadLocal<>();

	public DynamicDataSource(DataSource defaultTargetDataSource, Map<Object, Object> targetDataSources) {
		super.setDefaultTargetDataSource(defaultTargetDataSource);
		super.setTargetDataSources(targetDataSources);
	}

	public static void setDataSource(String name) {
		CONTEXT_HOLDER.set(name);
	}

	public static void clearDataSource() {
		// Removing the name stops a reused thread from routing to a stale database.
		CONTEXT_HOLDER.remove();
	}

	@Override
	protected Object determineCurrentLookupKey() {
		// A null key makes the routing base class use the default target.
		return CONTEXT_HOLDER.get();
	}
}
