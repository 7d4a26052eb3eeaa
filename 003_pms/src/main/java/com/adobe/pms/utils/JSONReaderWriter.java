/*
 * Both static methods share one ObjectMapper built without configuration; Jackson allows a
 * configured mapper to be used from several threads at once. The private constructor stops
 * instances being made.
 */
package com.adobe.pms.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

/**
 * Plain Jackson (camelCase keys) conversion to and from JSON text. Failures are thrown unchecked.
 */
public class JSONReaderWriter {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JSONReaderWriter() {
	}

	public static String serialize(Object object) {
		try {
			return MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static <T> T deserialize(String json, Class<T> type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}
}
