package com.adobe.pms.es.client;

import java.util.Map;

/**
 * Body of a stored search template call. JSONConverter writes the fields as
 * {"id":"<template>","params":{...}}.
 */
public class QueryTemplateBean {

	private String id;
	private Map<String, Object> params;

	public void setId(String id) {
		this.id = id;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
}
