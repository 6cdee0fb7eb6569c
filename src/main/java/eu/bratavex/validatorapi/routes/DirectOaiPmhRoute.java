/*
 * Fetches one OAI-PMH response synchronously on direct:oai. The oaiEndpoint header must be an http
 * or https URL; a GET is sent to it and the reply goes through xmlProcessor. Any exception,
 * including a rejected endpoint, is marked handled and replaces the body with an "Error: " message
 * instead of reaching the caller.
 */
package eu.bratavex.validatorapi.routes;

import eu.bratavex.validatorapi.processors.XmlProcessor;

import java.util.Locale;

import org.apache.camel.Exchange;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DirectOaiPmhRoute extends RouteBuilder {

    @Autowired
    XmlProcessor xmlProcessor;

    @Override
    public void configure() {
        onException(Exception.class)
                .handled(true)
                .log("Exception in OAI route: ${exception.stacktrace}")
                .setBody(simple("Error: ${exception.message}"));

        // HTTP_METHOD is forced to GET so the dynamic HTTP call issues a GET whatever method the
        // incoming exchange carried.
        from("direct:oai")
                .setHeader(Exchange.HTTP_METHOD, constant("GET"))
                .log("${header.oaiEndpoint}")
                .process(e -> {
                    String endpoint = e.getIn().getHeader("oaiEndpoint", String.class);
                    if (!isHttpEndpoint(endpoint)) {
                        throw new IllegalArgumentException("Unsupported OAI-PMH endpoint: " + endpoint);
                    }
                })
                .toD("${header.oaiEndpoint}")
                .process(xmlProcessor);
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
