/*
 * Tests how ServiceStatus values are built from responses, HTTP statuses and exceptions, and where
 * they go. RestResponseErrorHandler builds a status from each response and writes it to its
 * container, and AllowEmptyResponseErrorHandler counts a 404 as success. The keep-best and
 * keep-worst containers pass a status to their consumer only when it ranks strictly better or
 * worse than the one kept so far. CallContext and its wrapper save and restore error handlers
 * through push and pop. The last test runs ExDaFunctionContainer inside PmJaxbHandler.call to see
 * when a RestClientException becomes a status in the answer and when it propagates.
 */
package com.aldetra.pms.rest;

import static de.marketmaker.pmweb.exda.ServiceStatusEnum.SRS_NOT_AUTHORIZED;
import static de.marketmaker.pmweb.exda.ServiceStatusEnum.SRS_OK;
import static de.marketmaker.pmweb.exda.ServiceStatusEnum.SRS_TECHNICAL_ERROR;
import static de.marketmaker.pmweb.exda.ServiceStatusEnum.SRS_TIME_OUT;
import static de.marketmaker.pmweb.exda.ServiceStatusEnum.SRS_UNKNOWN_ERROR;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldetra.pms.exchangedata.DirectServiceStatusContainer;
import com.aldetra.pms.exchangedata.ExDaFunctionContainer;
import com.aldetra.pms.exchangedata.KeepBestStatusContainer;
import com.aldetra.pms.exchangedata.KeepWorstStatusContainer;
import com.aldetra.pms.exchangedata.ServiceStatusException;
import com.aldetra.pms.exchangedata.ServiceStatusHelp;

import de.marketmaker.itools.pmweb.PmJaxbHandler;
import de.marketmaker.pmweb.exda.PostboxUploadResponse;
import de.marketmaker.pmweb.exda.ServiceStatus;
import de.marketmaker.pmweb.exda.VoidRequest;
import de.marketmaker.pmweb.exda.VoidResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;
import org.springframework.web.client.RestClientException;

/** Status building, the error handlers and their stack, the status containers. */
class StatusHandlingTest {

  /**
   * Fixed response with the given raw status and body, the status text "text" and no headers.
   * getBody opens a new stream on each call, so the body can be read more than once.
   */
  private static ClientHttpResponse response(int status, String body) {
    return new ClientHttpResponse() {
      @Override
      public HttpStatus getStatusCode() {
        return HttpStatus.valueOf(status);
      }

      @Override
      public int getRawStatusCode() {
        return status;
      }

      @Override
      public String getStatusText() {
        return "text";
      }

      @Override
      public HttpHeaders getHeaders() {
        return new HttpHeaders();
      }

      @Override
      public InputStream getBody() {
        return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
      }

      @Override
      public void close() {
      }
    };
  }

  private static ServiceStatus status(int code) {
    return ServiceStatusHelp.buildServiceStatus(HttpStatus.valueOf(code));
  }

  @Test
  void errorHandlerBuildsTheStatusOfEveryResponseWithTheMessageOfItsBody() throws Exception {
    DirectServiceStatusContainer container = new DirectServiceStatusContainer();
    RestResponseErrorHandler handler = new RestResponseErrorHandler(container);
    assertFalse(handler.isOk(), "nothing handled yet");
    // hasError is true even for a 200, so every response reaches handleError and gets a status.
    assertTrue(handler.hasError(response(200, "")));

    // A 2xx body is not read: the message comes from the status code and text, not from the "not
    // read" payload.
    handler.handleError(response(201, "not read"));
    assertTrue(handler.isOk());
    assertEquals("201 (201) text", container.getServiceStatus().getResponseMessage());

    // For an error, the message field of the JSON body becomes the message, and 503 maps to a
    // technical error.
    handler.handleError(response(503, "{\"message\":\"archive down\"}"));
    assertEquals(SRS_TECHNICAL_ERROR, container.getServiceStatus().getStatus());
    assertEquals("archive down", container.getServiceStatus().getResponseMessage());
    handler.handleError(response(500, "{\"message\":null}"));
    assertEquals("{\"message\":null}", container.getServiceStatus().getResponseMessage(), "no text: the payload");

    // The body has 4003 characters. It is cut to its first 999, then "...", then its last 1000,
    // giving 999 + 3 + 1000 = 2002 characters, one fewer than the 2003 that exception messages get
    // below.
    handler.handleError(response(400, "x".repeat(4000) + "end"));
    String message = handler.getServiceStatus().getResponseMessage();
    assertEquals(2002, message.length());
    assertTrue(message.startsWith("x".repeat(999) + "...") && message.endsWith("end"));

    // 599 has no HttpStatus constant, so getStatusCode on this response would throw. The handler
    // still builds an unknown-error status and uses a body that is not JSON as it stands.
    handler.handleError(response(599, "not a known status"));
    assertEquals(SRS_UNKNOWN_ERROR, handler.getServiceStatus().getStatus());
    assertEquals("not a known status", handler.getServiceStatus().getResponseMessage());

    // The container is null, but the handler keeps the status itself, as isOk shows.
    AllowEmptyResponseErrorHandler allowEmpty = new AllowEmptyResponseErrorHandler(null);
    allowEmpty.handleError(response(404, "{\"message\":\"no documents\"}"));
    assertTrue(allowEmpty.isOk());
    // Only the 404 is allowed. A 500 with an empty body is still an error.
    allowEmpty.handleError(response(500, ""));
    assertFalse(allowEmpty.isOk());
  }

  @Test
  void httpStatusesMapBySeriesThenBySpecialCode() {
    // Worked mapping: 200 is OK and 404 falls in the 4xx series as a technical error. 402 is
    // singled out as not authorized, 408 and 504 both time out although they come from different
    // series, and 302 ends as unknown.
    assertEquals(List.of(SRS_OK, SRS_TECHNICAL_ERROR, SRS_NOT_AUTHORIZED, SRS_TIME_OUT, SRS_TIME_OUT, SRS_UNKNOWN_ERROR),
        List.of(200, 404, 402, 408, 504, 302).stream().map(c -> status(c).getStatus()).collect(Collectors.toList()));
    assertEquals(BigInteger.valueOf(504), status(504).getStatusCode());
    assertEquals("Gateway Timeout", status(504).getStatusString());
  }

  @Test
  void exceptionsAreUnwrappedAndTheirMessagesShortened() {
    // The ServiceStatusException inside the ExecutionException is found. Its status is copied with
    // the exception's message put in front, giving "calling archive: unavailable", and the code
    // 503 carries over.
    ServiceStatus inner = ServiceStatusHelp.buildServiceStatus(SRS_TECHNICAL_ERROR, BigInteger.valueOf(503), "unavailable");
    ServiceStatus copied = ServiceStatusHelp.buildServiceStatus(
        new ExecutionException(new ServiceStatusException("calling archive", inner)));
    assertEquals("calling archive: unavailable", copied.getStatusString());
    assertEquals(BigInteger.valueOf(503), copied.getStatusCode());
    assertEquals("unavailable", inner.getStatusString(), "the carried status is not changed");

    // Without a carried status, the messages of the cause chain are joined with " | ", the code is
    // zero, and the origin is the outer exception's class.
    ServiceStatus chained = ServiceStatusHelp.buildServiceStatus(
        new IllegalStateException("upload failed", new IOException("closed")));
    assertEquals("upload failed | closed", chained.getStatusString());
    assertEquals(BigInteger.ZERO, chained.getStatusCode());
    assertEquals(IllegalStateException.class.getCanonicalName(), chained.getStatusOrigin());
    // An OAuth2Exception supplies its own HTTP error code, 400 for a plain one, instead of zero.
    assertEquals(BigInteger.valueOf(400), ServiceStatusHelp.buildServiceStatus(new OAuth2Exception("bad")).getStatusCode());

    // The 2500 characters are cut to the first 1000, "...", and the last 1000, giving 2003 in all.
    // Building a status from a message directly applies the same limit.
    String longMessage = "a".repeat(1500) + "b".repeat(1000);
    assertEquals("a".repeat(1000) + "..." + "b".repeat(1000),
        ServiceStatusHelp.buildServiceStatus(new RestClientException(longMessage)).getStatusString());
    assertEquals(2003, ServiceStatusHelp.buildServiceStatus(SRS_OK, BigInteger.ONE, longMessage).getStatusString().length());
  }

  @Test
  void keepBestAndKeepWorstForwardOnlyStrictlyBetterOrWorseStatuses() {
    // Worked sequence: keepBest forwards the first 404, then the better 200, and nothing after,
    // since no later status is strictly better. keepWorst forwards 404, then 500. Equal repeats
    // such as the second 200 are never forwarded.
    List<ServiceStatus> best = new ArrayList<>();
    List<ServiceStatus> worst = new ArrayList<>();
    KeepBestStatusContainer keepBest = new KeepBestStatusContainer(best::add);
    KeepWorstStatusContainer keepWorst = new KeepWorstStatusContainer(worst::add);
    ServiceStatus notFound = status(404);
    ServiceStatus ok = status(200);
    ServiceStatus error = status(500);
    for (ServiceStatus s : List.of(notFound, ok, error, status(200), status(404), status(500))) {
      keepBest.setServiceStatus(s);
      keepWorst.setServiceStatus(s);
    }
    assertEquals(List.of(notFound, ok), best);
    assertEquals(List.of(notFound, error), worst);
  }

  @Test
  void errorHandlerStackRestoresTheSavedHandler() {
    RestResponseErrorHandler first = new RestResponseErrorHandler(null);
    RestResponseErrorHandler second = new RestResponseErrorHandler(null);
    CallContext context = new CallContext(null);
    context.setErrorHandler(first);
    context.pushErrorHandler(second);
    assertSame(second, context.getErrorHandler());
    context.pushErrorHandler(null);
    assertNull(context.getErrorHandler());
    // These are three pops after two pushes. Once the saved handlers are used up, a further pop
    // leaves the current handler unchanged, so first ends as current.
    context.popErrorHandler();
    context.popErrorHandler();
    context.popErrorHandler();
    assertSame(first, context.getErrorHandler(), "a pop with nothing pushed keeps the handler");

    // The wrapper keeps its own handler and saved handlers. Changes made through it leave the
    // wrapped context's handler, first, untouched.
    CallContextWrapper wrapper = new CallContextWrapper(context);
    wrapper.setErrorHandler(second);
    wrapper.pushErrorHandler(first);
    assertSame(first, wrapper.getErrorHandler());
    wrapper.popErrorHandler();
    assertSame(second, wrapper.getErrorHandler());
    wrapper.pushErrorHandler(null);
    wrapper.popErrorHandler();
    assertNull(wrapper.getErrorHandler(), "a null handler is not saved, so nothing is restored");
    assertSame(first, context.getErrorHandler(), "the delegate keeps its own handler");
  }

  @Test
  void functionContainerAnswersARestClientExceptionWithAStatusWhereTheResponseCarriesOne() {
    PmJaxbHandler jaxb = new PmJaxbHandler();
    // The response type has a service status, so the container catches the RestClientException. It
    // returns a response holding an unknown-error status with the exception's message, and call
    // completes normally.
    ExDaFunctionContainer<VoidRequest, PostboxUploadResponse> upload = new ExDaFunctionContainer<>(
        "Postbox_UploadDocument", VoidRequest.class, PostboxUploadResponse.class, (token, request) -> {
          throw new RestClientException("archive unreachable");
        });
    ServiceStatus status = assertDoesNotThrow(() -> jaxb.call(request -> upload.exchangeData(request, jaxb), "s",
        "Postbox_UploadDocument", new VoidRequest(), PostboxUploadResponse.class)).getServiceStatus();
    assertEquals(SRS_UNKNOWN_ERROR, status.getStatus());
    assertEquals("archive unreachable", status.getStatusString());

    // With VoidResponse as the response type, the same exception is not turned into a status and
    // propagates out of call.
    ExDaFunctionContainer<VoidRequest, VoidResponse> plain = new ExDaFunctionContainer<>(
        "Plain", VoidRequest.class, VoidResponse.class, (token, request) -> {
          throw new RestClientException("archive unreachable");
        });
    assertThrows(RestClientException.class, () -> jaxb.call(request -> plain.exchangeData(request, jaxb), "s",
        "Plain", new VoidRequest(), VoidResponse.class));
  }
}
