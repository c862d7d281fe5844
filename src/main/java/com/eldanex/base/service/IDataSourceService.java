package com.eldanex.base.service;

/**
 * A data source registered in DataSourceService under a protocol and a source name.
 */
public interface IDataSourceService
{
	public enum PROTOCOL
	{
	}
}
