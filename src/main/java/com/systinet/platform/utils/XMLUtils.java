package com.systinet.platform.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * XML helpers of the legacy API.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    /**
     * Formats a date as an XML Schema dateTime (ISO 8601 with milliseconds and zone offset).
     */
    public static String dateToStringXML(Date date) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return factory().newXMLGregorianCalendar(calendar).toXMLFormat();
    }

    /**
     * Parses an XML Schema dateTime; throws IllegalArgumentException when it is not one.
     */
    public static Date stringXMLToDate(String dateTime) {
        return factory().newXMLGregorianCalendar(dateTime.trim()).toGregorianCalendar().getTime();
    }

    private static DatatypeFactory factory() {
        try {
            return DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Serializes a DOM document (UTF-8, as it stands) and returns the bytes as a stream.
     */
    public static InputStream domToStream(Document document) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return new ByteArrayInputStream(out.toByteArray());
    }
}
