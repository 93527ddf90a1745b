/*
 * Wraps JAXB marshalling to and from streams. marshall builds a new context for the object's class
 * and writes a fragment, and marshallSOAP places that fragment between envelope tags it writes by
 * hand. unmarshall takes a cached Unmarshaller from getUnmarshaller and holds that instance's lock
 * while reading, since the instance is shared between callers.
 */
package com.solsarel.util.jaxb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

public class JAXBHelper {

	public static final Marshaller getMarshaller(Class classGot)
			throws JAXBException {
			// A new JAXBContext is built on every call; marshallers, unlike unmarshallers, are not
			// cached.
			JAXBContext jaxbContext = JAXBContext.newInstance(classGot);
		return jaxbContext.createMarshaller();
	}
	
	
	/**
	 * Cache of one Unmarshaller per class. HashMap and Unmarshaller are not thread-safe, so
	 * access to the cache and to each cached Unmarshaller is synchronized.
	 */
	private static final Map<Class, Unmarshaller> unmarshalerMap = new HashMap<Class, Unmarshaller>();
	public static final synchronized Unmarshaller getUnmarshaller(Class classGot)
			throws JAXBException {
		Unmarshaller unmarshaller = unmarshalerMap.get(classGot);
		if (unmarshaller == null){
			JAXBContext jaxbContext = JAXBContext.newInstance(classGot);
			unmarshaller = jaxbContext.createUnmarshaller();
			unmarshalerMap.put(classGot, unmarshaller);
		}
		return unmarshaller;
	}

	/**
	 * marshall an object wrapped in a SOAP envelope to the given stream
	 * @throws JAXBException
	 */
	public static final void marshallSOAP(Object objectGot, OutputStream outputStreamGot) throws JAXBException {

		try {
			// getBytes() encodes the envelope tags in the platform default charset.
			outputStreamGot.write("<env:Envelope xmlns:env='http://schemas.xmlsoap.org/soap/envelope/'><env:Header></env:Header><env:Body>".getBytes());
			
			marshall(objectGot, outputStreamGot);

			outputStreamGot.write("</env:Body></env:Envelope>".getBytes());
		} catch (IOException e){
			throw new JAXBException(e);
		}
		
	}

	
/**
 * 
 * marshall an object to the given stream
 * @param objectGot
 * @param outputStreamGot
 * @throws JAXBException
 */
	@SuppressWarnings("unchecked")
	public static final void marshall(Object objectGot,
			OutputStream outputStreamGot) throws JAXBException {

		Class classGot;
		if (objectGot != null) {

			classGot = objectGot.getClass();

			final Marshaller marshaller = getMarshaller(classGot);
			// Fragment mode leaves out the XML declaration, so the output can sit inside the SOAP
			// body.
			marshaller.setProperty("jaxb.fragment", Boolean.TRUE);
			
			marshaller.marshal(objectGot, outputStreamGot);
		} else {
			
			// A null object is reported as a JAXBException wrapping a NullPointerException.
			throw new JAXBException(new NullPointerException("given object to marshal is null"));
		}
	}


	
	public static final <T> T unmarshall(
			Class<T> classGot, InputStream inputStreamGot)
			throws JAXBException {
		
		T object = null;
		final Unmarshaller unmarshaller = getUnmarshaller(classGot);
		
		JAXBElement<T> root;
		synchronized (unmarshaller) {
			// Unmarshalling with a declared type accepts any root element name and needs no
			// @XmlRootElement on the class; the result is the value of the returned JAXBElement.
			root = unmarshaller.unmarshal(new StreamSource(inputStreamGot), classGot);
		}
		
		object = root.getValue();
		
		return object;
	}

}
