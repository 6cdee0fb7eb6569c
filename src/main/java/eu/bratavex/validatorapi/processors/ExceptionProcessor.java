package eu.bratavex.validatorapi.processors;

import eu.bratavex.validatorapi.entities.ValidationJob;

import java.util.Date;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.springframework.stereotype.Component;

/**
 * Records the caught exception on the job and puts the job in the body, for the route to store.
 */
@Component
public class ExceptionProcessor implements Processor {

    /**
     * Needs the caught exception and the ValidationJob header; progress STOPPED ends the clients'
     * polling, and a null message is stored as null.
     */
    @Override
    public void process(Exchange exchange) {
        Exception exception = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
        ValidationJob job = exchange.getIn().getHeader("ValidationJob", ValidationJob.class);
        job.status = "ERROR";
        job.progress = "STOPPED";
        job.exceptionClass = exception.getClass().getName();
        job.exceptionMessage = exception.getMessage();
        job.endDate = new Date();
        exchange.getIn().setBody(job);
    }
}
