/*
 * Resolves DOI metadata for a request on direct:doiMetadata. The doi header is checked and
 * URL-encoded, then the Crossref works endpoint is queried; only a 404 from Crossref leads to a
 * DataCite lookup. The DOI-Source header names the registry that answered. Other Crossref errors
 * pass through with their status and body, and a missing DOI produces a 400 JSON error.
 */
package eu.bratavex.validatorapi.routes;

import java.nio.charset.StandardCharsets;

import org.apache.camel.Exchange;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.http.base.HttpOperationFailedException;
import org.springframework.stereotype.Component;

@Component
public class DoiMetadataRoute extends RouteBuilder {
    @Override
    public void configure() {

// Return 400 for IllegalArgumentException
        onException(IllegalArgumentException.class)
                .handled(true)
                .setHeader(Exchange.HTTP_RESPONSE_CODE, constant(400))
                .setHeader("Content-Type", constant("application/json"))
                .setBody(simple("{\"error\":\"${exception.message}\"}"));

        // Content-Type is set to application/json before either call. On the otherwise branch the
        // body stays the upstream error text and HTTP_RESPONSE_CODE copies the upstream status, so
        // a 500 from Crossref is returned as 500.
        from("direct:doiMetadata")
                .routeId("doi-metadata-crossref-with-datacite-fallback")

                // 1) read DOI from header; validate & encode into header
                .process(e -> {
                    String doi = e.getMessage().getHeader("doi", String.class);
                    // A null or whitespace-only DOI reaches the IllegalArgumentException handler
                    // above, which gives status 400 and the body {"error":"DOI is required"}.
                    if (doi == null || doi.isBlank()) {
                        throw new IllegalArgumentException("DOI is required");
                    }
                    // Trimmed and encoded so the DOI's slash stays inside one path segment:
                    // 10.1000/abc becomes 10.1000%2Fabc.
                    String encoded = java.net.URLEncoder.encode(doi.trim(), StandardCharsets.UTF_8);
                    e.getMessage().setHeader("doiEncoded", encoded);
                })
                .setHeader("Content-Type", constant("application/json"))

                // 2) try Crossref first
                .doTry()
                .setHeader("Accept", constant("application/json"))
                .toD("{{crossref.url}}/works/${header.doiEncoded}?httpMethod=GET&throwExceptionOnFailure=true")
                .log("DOI ${header.doi} found in Crossref")
                .setHeader("DOI-Source", constant("Crossref"))
                .doCatch(HttpOperationFailedException.class)
                .process(e -> {
                    // Saves the Crossref status and error body so the choice below can branch on
                    // 404, and the otherwise branch can return both to the caller.
                    HttpOperationFailedException ex =
                            e.getProperty(Exchange.EXCEPTION_CAUGHT, HttpOperationFailedException.class);
                    e.getMessage().setHeader("upstreamStatus", ex.getStatusCode());
                    e.getMessage().setBody(ex.getResponseBody());
                })
                .choice()
                // 3) if 404 → DataCite
                .when(header("upstreamStatus").isEqualTo(404))
                .setHeader("Accept", constant("application/vnd.api+json"))
                .toD("{{datacite.url}}/dois/${header.doiEncoded}?httpMethod=GET&throwExceptionOnFailure=true")
                .log("DOI ${header.doi} found in DataCite")
                .setHeader("DOI-Source", constant("DataCite"))
                .otherwise()
                // 4) pass through other errors
                .setHeader(Exchange.HTTP_RESPONSE_CODE, header("upstreamStatus"))
                .setBody(simple("${body}"))
                .endChoice()
                .end();
    }
}
