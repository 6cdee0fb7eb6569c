/*
 * Unit tests of XmlProcessor's rules and of the issue grouping, run without Spring or any route.
 * validate wraps the given Dublin Core fields in an OAI-PMH record, runs a new XmlProcessor on a
 * bare exchange and returns the body Map. The tests rely on guidelines.json giving dc three rules
 * named Title, Creator and Date, with Title mandatory, Creator not mandatory and Title listed
 * before Creator.
 */
package eu.bratavex.validatorapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.bratavex.validator.api.response.IssueDescriptorDto;
import eu.bratavex.validatorapi.entities.IssueRecordTuple;
import eu.bratavex.validatorapi.entities.ValidationIssue;
import eu.bratavex.validatorapi.entities.ValidationJob;
import eu.bratavex.validatorapi.entities.ValidationRuleResult;
import eu.bratavex.validatorapi.mapper.IssueDescriptorDtoMapperImpl;
import eu.bratavex.validatorapi.processors.XmlProcessor;

import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.support.DefaultExchange;
import org.junit.jupiter.api.Test;

class RulesTest {

    /**
     * The URL XmlProcessor builds from validate's base URL and the identifier oai:x:1.
     */
    static final String RECORD_URL = "http://repo/oai?verb=GetRecord&metadataPrefix=oai_dc&identifier=oai:x:1";

    @SuppressWarnings("unchecked")
    static Map<String, List<?>> validate(String guidelines, String fields) throws Exception {
        // hasFair stays null, so only the named guidelines run, and the id stays 0.
        ValidationJob job = new ValidationJob();
        job.baseUrl = "http://repo/oai";
        job.guidelines = guidelines;
        // The DefaultCamelContext serves only to create the exchange.
        Exchange exchange = new DefaultExchange(new DefaultCamelContext());
        exchange.getIn().setHeader("ValidationJob", job);
        // The fields go inside oai_dc:dc, where the dc prefix is declared, so callers pass bare
        // dc: elements.
        exchange.getIn().setBody("<record xmlns='http://www.openarchives.org/OAI/2.0/'><header><identifier>oai:x:1"
                + "</identifier></header><metadata><oai_dc:dc xmlns:oai_dc='http://www.openarchives.org/OAI/2.0/oai_dc/'"
                + " xmlns:dc='http://purl.org/dc/elements/1.1/'>" + fields + "</oai_dc:dc></metadata></record>");
        // A fresh processor on each call reloads guidelines.json.
        new XmlProcessor().process(exchange);
        return exchange.getIn().getBody(Map.class);
    }

    static ValidationRuleResult result(Map<String, List<?>> body, String ruleName) {
        // Takes the first result with that rule name; a missing rule fails the test through
        // orElseThrow's NoSuchElementException.
        return body.get("results").stream().map(ValidationRuleResult.class::cast)
                .filter(r -> r.ruleName.equals(ruleName)).findFirst().orElseThrow();
    }

    @Test
    void recordWithEveryDcFieldPassesEveryRule() throws Exception {
        // All three fields are present, so every rule should pass and no issue should appear.
        Map<String, List<?>> body = validate("dc", "<dc:title>T</dc:title><dc:creator>C</dc:creator><dc:date>2020</dc:date>");

        assertTrue(body.get("issues").isEmpty());
        assertEquals(3, body.get("results").size());
        for (Object o : body.get("results")) {
            ValidationRuleResult r = (ValidationRuleResult) o;
            assertEquals("SUCCESS", r.status);
            assertEquals(100, r.score);
            assertEquals(RECORD_URL, r.recordUrl);
        }
    }

    @Test
    void missingMandatoryFieldIsAnErrorAndMissingRecommendedOneAWarning() throws Exception {
        // Only a date is given, so Title and Creator fail while Date passes.
        Map<String, List<?>> body = validate("dc", "<dc:date>2020</dc:date>");

        ValidationRuleResult title = result(body, "Title");
        assertEquals("FAILURE", title.status);
        // A failed rule keeps its default score of 0.
        assertEquals(0, title.score);
        assertTrue(title.hasErrors && !title.hasWarnings);
        ValidationRuleResult creator = result(body, "Creator");
        assertEquals("FAILURE", creator.status);
        assertTrue(creator.hasWarnings && !creator.hasErrors);
        assertEquals("SUCCESS", result(body, "Date").status);

        List<?> issues = body.get("issues");
        // Issues follow rule order, so the Title error comes before the Creator warning.
        assertEquals(2, issues.size());
        ValidationIssue error = (ValidationIssue) issues.get(0);
        assertEquals("Title", error.getRuleName());
        assertEquals("ERROR", error.getIssueType());
        assertEquals(RECORD_URL, error.getRecordUrl());
        ValidationIssue warning = (ValidationIssue) issues.get(1);
        assertEquals("Creator", warning.getRuleName());
        assertEquals("WARNING", warning.getIssueType());
    }

    @Test
    void unknownGuidelinesAreRefused() {
        // xyz is refused before the record is parsed, and the message names it.
        Exception e = assertThrows(IllegalStateException.class, () -> validate("xyz", ""));
        assertTrue(e.getMessage().contains("xyz"));
    }

    @Test
    void groupToDescriptorsKeepsFirstSeenOrderAndCollectsRecords() {
        // Two tuples share the text A, so they merge: the first suggestion stays and "other" is
        // dropped, the records keep their input order, and B follows A in first-seen order.
        List<IssueDescriptorDto> groups = new IssueDescriptorDtoMapperImpl().groupToDescriptors(List.of(
                new IssueRecordTuple("A", "r1", "sA"),
                new IssueRecordTuple("B", "r2", "sB"),
                new IssueRecordTuple("A", "r3", "other")));

        assertEquals(2, groups.size());
        assertEquals("A", groups.get(0).getDescription());
        assertEquals("sA", groups.get(0).getSuggestion());
        assertEquals(List.of("r1", "r3"), groups.get(0).getRecords());
        assertEquals("B", groups.get(1).getDescription());
        assertEquals(List.of("r2"), groups.get(1).getRecords());
    }
}
