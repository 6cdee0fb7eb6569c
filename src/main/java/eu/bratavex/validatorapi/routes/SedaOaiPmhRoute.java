/*
 * Runs OAI-PMH validation asynchronously from two SEDA queues. seda:oaipmh fetches one response,
 * splits it into record elements, runs each through xmlProcessor and persists the resulting issues
 * and rule results. It stops early by throwing an IllegalArgumentException once the split index
 * reaches adjustedNumberOfRecords. seda:oaipmh-file follows resumption tokens page by page, counts
 * records across pages and passes each processed record to fileAndDbLimitProcessor. Both routes
 * end with dbFinalizingProcessor, and most of the failure handlers run exceptionProcessor and
 * write the ValidationJob through JPA.
 */
package eu.bratavex.validatorapi.routes;

import eu.bratavex.validatorapi.entities.ValidationIssue;
import eu.bratavex.validatorapi.entities.ValidationJob;
import eu.bratavex.validatorapi.entities.ValidationRuleResult;
import eu.bratavex.validatorapi.processors.DBFinalizingProcessor;
import eu.bratavex.validatorapi.processors.ExceptionProcessor;
import eu.bratavex.validatorapi.processors.FileAndDbLimitProcessor;
import eu.bratavex.validatorapi.processors.XmlProcessor;

import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.camel.Exchange;
import org.apache.camel.TypeConversionException;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.http.base.HttpOperationFailedException;
import org.apache.http.client.ClientProtocolException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SedaOaiPmhRoute extends RouteBuilder {
    @Autowired
    XmlProcessor xmlProcessor;

    @Autowired
    FileAndDbLimitProcessor fileAndDbLimitProcessor;

    @Autowired
    DBFinalizingProcessor dbFinalizingProcessor;

    @Autowired
    ExceptionProcessor exceptionProcessor;

    @Override
    public void configure() throws Exception {

        // Each handler that calls exceptionProcessor sends its output to the JPA endpoint with
        // useExecuteUpdate, so the ValidationJob is written as an update. maximumRedeliveries(0)
        // means the failed step is never retried, and handled(true) stops the exception from going
        // back to the SEDA consumer.
        onException(TypeConversionException.class)
                .process(exceptionProcessor)
                .to("jpa:" + ValidationJob.class.getName() + "?useExecuteUpdate=true")
                .log("TypeConversionException occurred. Skipping DB update for ValidationJob.")
                .maximumRedeliveries(0)
                .handled(true)
                .end();

        // Applies only to 3xx statuses, through the onWhen predicate; other statuses are left to
        // the general handler below. continued(true) resumes the route after the failing step once
        // this handler has fetched the new location with toD.
        onException(HttpOperationFailedException.class)
                .onWhen(simple("${exception.statusCode} >= 300 && ${exception.statusCode} < 400"))
                .process(exchange -> {
                    HttpOperationFailedException e = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, HttpOperationFailedException.class);
                    String newUrl = e.getRedirectLocation();
                    // Only an absolute http or https Location is followed. A relative one such as
                    // /oai?verb=Identify has no scheme and is rethrown.
                    if (newUrl != null && !newUrl.isEmpty() && isHttpEndpoint(newUrl)) {
                        log.info("Redirecting to: " + newUrl);
                        exchange.getIn().setHeader("oaiEndpoint", newUrl);
                    } else {
                        throw e; // Allow it to be handled by other handlers
                    }
                })
                .continued(true) // Allow retry with modified endpoint
                .toD("${header.oaiEndpoint}")
                .end();

        // Any HttpOperationFailedException not taken by the redirect handler, such as a 4xx or 5xx
        // status, is recorded through exceptionProcessor and ends processing of the exchange.
        onException(HttpOperationFailedException.class)
                .process(exceptionProcessor)
                .to("jpa:" + ValidationJob.class.getName() + "?useExecuteUpdate=true")
                .log("HttpOperationFailedException occurred: ${exception.message}")
                .maximumRedeliveries(0)
                .handled(true)
                .end();

        onException(ClientProtocolException.class)
                .process(exceptionProcessor)
                .to("jpa:" + ValidationJob.class.getName() + "?useExecuteUpdate=true")
                .log("ClientProtocolException occurred. Skipping DB update for ValidationJob.")
                .maximumRedeliveries(0)
                .handled(true)
                .end();

        onException(UnknownHostException.class)
                .process(exceptionProcessor)
                .to("jpa:" + ValidationJob.class.getName() + "?useExecuteUpdate=true")
                .maximumRedeliveries(0)
                .handled(true)
                .end();

        // Catch-all for runtime failures with no more specific handler, such as the no-record
        // RuntimeException and the IllegalStateException from the endpoint checks.
        onException(RuntimeException.class)
                .process(exceptionProcessor)
                .to("jpa:" + ValidationJob.class.getName() + "?useExecuteUpdate=true")
                .maximumRedeliveries(0)
                .handled(true)
                .end();

        // Camel picks the handler with the closest exception type, so an IllegalArgumentException
        // lands here and not in the RuntimeException handler. The route throws one on purpose to
        // end the split early, and this handler finalizes the job instead of recording an error.
        onException(IllegalArgumentException.class)
                .handled(true)
                .log("Early stop triggered after SPLIT_INDEX > numberOfRecords")
                .process(dbFinalizingProcessor)
                .end();

        // Up to 10 threads consume this queue. After the endpoint check and fetch, a response with
        // no record element raises a RuntimeException; elements are matched by local name, so any
        // namespace counts. Otherwise each record streams through xmlProcessor, and every entry of
        // the issues and results lists in its output is persisted. CamelSplitIndex counts from
        // zero, so with adjustedNumberOfRecords 4 the fifth record is persisted before the throw
        // stops the split. stopOnException makes a failure in any record end the split and reach
        // the handlers.
        from("seda:oaipmh")
                .threads(10)
                .process(e -> {
                    String endpoint = e.getIn().getHeader("oaiEndpoint", String.class);
                    // Throws an IllegalStateException, not an IllegalArgumentException, so a
                    // rejected endpoint reaches the RuntimeException handler and is recorded as an
                    // error rather than treated as an early stop.
                    if (!isHttpEndpoint(endpoint)) {
                        throw new IllegalStateException("Unsupported OAI-PMH endpoint: " + endpoint);
                    }
                })
                .toD("${header.oaiEndpoint}")
                .choice()
                .when().xpath("count(//*[local-name()='record']) = 0")
                .process(exchange -> {
                    // The full response body goes into the message, so exceptionProcessor receives
                    // what the server actually returned.
                    String responseBody = exchange.getIn().getBody(String.class);
                    String message = "No <record> elements found in OAI-PMH response. Response was: " + responseBody;
                    throw new RuntimeException(message);
                })
                .end()
                .split(xpath("//*[local-name()='record']"))
                .streaming()
                .stopOnException()
                .process(xmlProcessor)
                .split(simple("${body[issues]}"))
                .to("jpa:" + ValidationIssue.class.getName() + "?usePersist=true")
                .end()
                .split(simple("${body[results]}"))
                .to("jpa:" + ValidationRuleResult.class.getName() + "?usePersist=true")
                .end()
                .choice()
                .when(exchangeProperty("CamelSplitIndex").isEqualTo(simple("${header.adjustedNumberOfRecords}")))
                .throwException(new IllegalArgumentException("Stopped after processing ${header.NumberOfRecords} records"))
                .endChoice()
                .end()
                .end()
                .process(dbFinalizingProcessor);


        // Pages through a harvest. The first page is fetched before the loop; each pass processes
        // the page already in the body, then fetches the next one at its end. The loop condition
        // holds while nextOaiEndpoint is unset, as on the first pass, and afterwards only while
        // resumptionTokenEncoded exists. So on a page whose token is empty, that pass's closing
        // toD still runs, and then the loop stops.
        from("seda:oaipmh-file")
                .routeId("oaipmh-file")
                .process(e -> {
                    String initial = e.getIn().getHeader("oaiEndpoint", String.class);
                    // The blank check comes before the scheme check so that a missing header gets
                    // its own message.
                    if (initial == null || initial.isBlank()) {
                        throw new IllegalStateException("Missing header 'oaiEndpoint'");
                    }
                    if (!isHttpEndpoint(initial)) {
                        throw new IllegalStateException("Unsupported OAI-PMH endpoint: " + initial);
                    }
                    // Drops the query string so that follow-up URLs can be built from the base:
                    // host/oai?verb=ListRecords&metadataPrefix=x becomes host/oai.
                    int q = initial.indexOf('?');
                    String base = (q >= 0) ? initial.substring(0, q) : initial;

                    // Base endpoint (without query) used to build follow-up page URLs
                    e.getIn().setHeader("oaiBaseEndpoint", base);

                    // Initialize a simple per-exchange counter for totalRecordsProcessed
                    e.setProperty("totalRecordsProcessed", new AtomicInteger(0));
                })

                // first page uses the full URL
                .toD("${header.oaiEndpoint}")

                .loopDoWhile(simple("${header.nextOaiEndpoint} == null || ${header.resumptionTokenEncoded} != null"))

                // record handling
                .choice()
                .when().xpath("count(//*[local-name()='record']) = 0")
                .process(exchange -> {
                    String responseBody = exchange.getIn().getBody(String.class);
                    throw new RuntimeException("No <record> elements found in OAI-PMH response. Response was: " + responseBody);
                })
                .end()
                .split(xpath("//*[local-name()='record']"))
                .streaming()
                // maintain counter (headers/properties), not database
                .process(e -> {
                    // The AtomicInteger is stored on the parent exchange, and the split copies
                    // share its reference. Every record therefore increments one count, which
                    // keeps growing on later pages of the loop: 1, 2, 3 and so on across the whole
                    // harvest. If the property is missing, the header is not set.
                    AtomicInteger total = e.getProperty("totalRecordsProcessed", AtomicInteger.class);
                    if (total != null) {
                        e.getIn().setHeader("totalRecordsProcessed", total.incrementAndGet());
                    }
                })
                .process(xmlProcessor)
                .process(fileAndDbLimitProcessor)
                .end()

                // --- extract and encode resumptionToken into a header for the next call ---
                .setHeader("resumptionToken", xpath("normalize-space(//*[local-name()='resumptionToken']/text())", String.class))
                .process(e -> {
                    // normalize-space yields an empty string when the page has no resumptionToken
                    // or an empty one, which is OAI-PMH's last-page signal; removing
                    // resumptionTokenEncoded then ends the loop. The token is URL-encoded because
                    // it goes into a query string, so a/b becomes a%2Fb.
                    String t = e.getIn().getHeader("resumptionToken", String.class);
                    if (t != null && !t.isBlank()) {
                        String enc = java.net.URLEncoder.encode(t, java.nio.charset.StandardCharsets.UTF_8);
                        e.getIn().setHeader("resumptionTokenEncoded", enc);
                    } else {
                        e.getIn().removeHeader("resumptionTokenEncoded");
                    }
                })
                // --- Build the next OAI-PMH URL for the *next* call from the existing header ---
                .setHeader("nextOaiEndpoint",
                        simple("${header.oaiBaseEndpoint}?verb=ListRecords&resumptionToken=${header.resumptionTokenEncoded}"))
                // Call the next page (loop continues while token exists)
                .toD("${header.nextOaiEndpoint}")
                .end()  // closes loopDoWhile

                .process(dbFinalizingProcessor)
                .process(exchange -> {
                    // Runs after the loop ends normally. The id comes from the ValidationJob
                    // header and is passed to clearJob; if the header is missing, the call is
                    // skipped.
                    ValidationJob validationJob = exchange.getIn().getHeader("ValidationJob", ValidationJob.class);
                    if (validationJob != null) {
                        fileAndDbLimitProcessor.clearJob(validationJob.id);
                    }
                });
    }

    private static boolean isHttpEndpoint(String endpoint) {
        if (endpoint == null) {
            return false;
        }
        String value = endpoint.trim();
        int colon = value.indexOf(':');
        String scheme = colon > 0 ? value.substring(0, colon).toLowerCase(Locale.ROOT) : "";
        return scheme.equals("http") || scheme.equals("https");
    }
}
