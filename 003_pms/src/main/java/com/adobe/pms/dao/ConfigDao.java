package com.adobe.pms.dao;

/**
 * DAO behind the "config" key of DaoFactory; it adds nothing to AbstractDao.
 */
public class ConfigDao extends AbstractDao {

	private static ConfigDao instance = null;

	private ConfigDao() {
	}

	public static ConfigDao getInstance() {
		if (instance == null) {
			instance = new ConfigDao();
		}
		return instance;
	}
}
