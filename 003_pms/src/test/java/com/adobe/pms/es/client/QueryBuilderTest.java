package com.adobe.pms.es.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class QueryBuilderTest {

	@Test
	void templateCallCarriesIdAndParamsAsTheDatastoreWantsThem() {
		String body = QueryBuilder._getQuery("alerts-query", Arrays.asList("min_time", "size"), Arrays.asList("now-1h", 10));
		assertEquals("{\"id\":\"alerts-query\",\"params\":{\"size\":10,\"min_time\":\"now-1h\"}}", body);
	}
}
