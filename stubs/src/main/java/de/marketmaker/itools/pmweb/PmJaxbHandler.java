package de.marketmaker.itools.pmweb;

import de.marketmaker.itools.pmxml.frontend.PmxmlException;
import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeData;
import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeDataRequest;
import de.marketmaker.itools.pmxml.frontend.PmxmlExchangeDataResponse;
import de.marketmaker.pmweb.exda.ExchangeDataRequest;
import de.marketmaker.pmweb.exda.ExchangeDataResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

/**
 * Stand-in for the host's JAXB handler: exchange-data objects as XML whose root element is the
 * function key. Objects are written against their base type, so the root carries an xsi:type and
 * a subtype (a report response, a move request variant) survives the round trip.
 */
public class PmJaxbHandler {
  private static final JAXBContext CONTEXT = createContext();

  private static JAXBContext createContext() {
    try {
      return JAXBContext.newInstance(ExchangeDataRequest.class.getPackage().getName());
    } catch (JAXBException e) {
      throw new IllegalStateException(e);
    }
  }

  public <T> T in(Class<T> requestClass, PmxmlExchangeDataRequest request, String key) throws PmxmlException {
    return read(requestClass, request.getData(), key);
  }

  public PmxmlExchangeDataResponse out(Object response, String key) throws PmxmlException {
    return new PmxmlExchangeDataResponse(write(response, ExchangeDataResponse.class, key));
  }

  public <T> T call(PmxmlExchangeData service, String sessionToken, String key, Object request,
                    Class<T> responseClass) throws PmxmlException {
    byte[] data = write(request, ExchangeDataRequest.class, key);
    PmxmlExchangeDataResponse response = service.exchangeData(new PmxmlExchangeDataRequest(key, sessionToken, data));
    return read(responseClass, response.getData(), key);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private byte[] write(Object value, Class<?> declaredType, String key) throws PmxmlException {
    try {
      Marshaller marshaller = CONTEXT.createMarshaller();
      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      marshaller.marshal(new JAXBElement(new QName(key), declaredType, value), out);
      return out.toByteArray();
    } catch (JAXBException e) {
      throw new PmxmlException(key + ": " + e);
    }
  }

  private <T> T read(Class<T> type, byte[] data, String key) throws PmxmlException {
    try {
      Object value = CONTEXT.createUnmarshaller()
          .unmarshal(new StreamSource(new ByteArrayInputStream(data)), type).getValue();
      return type.cast(value);
    } catch (JAXBException | ClassCastException e) {
      throw new PmxmlException(key + ": " + e);
    }
  }
}
