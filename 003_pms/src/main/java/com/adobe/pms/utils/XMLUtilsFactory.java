/*
 * Builds one shared DOM parser and one TransformerFactory when the class loads, and hands them out
 * through static getters. External entities, external DTD loading and XInclude are turned off for
 * the parser. Every caller gets the same DocumentBuilder instance.
 */
package com.adobe.pms.utils;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XMLUtilsFactory {
	private static DocumentBuilderFactory documentBuilderFactory = null;
	/**
	 * Stays null if newDocumentBuilder fails below; that failure is only logged, so
	 * getDocumentBuilder then returns null.
	 */
	private static DocumentBuilder documentBuilder = null;
	private static TransformerFactory transformerFactory = null;
	static final Logger LOG = LogManager.getLogger(XMLUtilsFactory.class);

	static {
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		transformerFactory = TransformerFactory.newInstance();

		// Keep the parser from resolving external entities and DTDs
		try {
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException ex) {
			LOG.error("parser configuration error ", ex);
		}
		documentBuilderFactory.setXIncludeAware(false);

		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException ex) {
			LOG.error("parser configuration error ", ex);
		}

	}

	public static DocumentBuilder getDocumentBuilder() {
		return documentBuilder;
	}

	public static TransformerFactory getTranformerFactory() {
		return transformerFactory;
	}

}
