/*
 * Loads guidelines.json once, as a JSON object keyed by guidelines name. Each value is an array of
 * rules with a name, id, weight, level, description, fairPrinciples, link, an XPath test and a
 * suggestion. For each record the processor checks that every requested name exists, parses the
 * record and builds its GetRecord URL. It then evaluates each rule's XPath as a boolean: true
 * gives a SUCCESS result, false gives a FAILURE result plus an issue, and an exception gives an
 * ERROR result. FileAndDbLimitProcessor and validateResponse read the body Map it leaves.
 */
package eu.bratavex.validatorapi.processors;

import eu.bratavex.validatorapi.entities.ValidationIssue;
import eu.bratavex.validatorapi.entities.ValidationJob;
import eu.bratavex.validatorapi.entities.ValidationRuleResult;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Checks one record against the rules of the job's guidelines (and the fair guidelines when the job
 * has them) from guidelines.json; the body becomes a Map with its issues and one result per rule.
 */
@Component
public class XmlProcessor implements Processor {

    private final JsonNode guidelines;

    /**
     * Malformed JSON makes readTree throw, so the component cannot be created from it.
     */
    public XmlProcessor() throws IOException {
        try (InputStream in = getClass().getResourceAsStream("/guidelines.json")) {
            guidelines = new ObjectMapper().readTree(in);
        }
    }

    @Override
    public void process(Exchange exchange) throws Exception {
        ValidationJob job = exchange.getIn().getHeader("ValidationJob", ValidationJob.class);
        // The name list is wrapped in an ArrayList because List.of is fixed and "fair" may be
        // added. String.valueOf turns a null guidelines into the name "null", which is then looked
        // up like any other.
        List<String> names = new ArrayList<>(List.of(String.valueOf(job.guidelines)));
        if (Boolean.TRUE.equals(job.hasFair)) {
            names.add("fair");
        }
        // All names are checked before parsing, so unknown guidelines fail the whole record with
        // no results, as unknownGuidelinesAreRefused checks.
        for (String name : names) {
            if (!guidelines.has(name)) {
                throw new IllegalStateException("Unknown guidelines: " + name);
            }
        }

        // The record is parsed into its own document, so that a rule's // sees this record alone.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets local-name() match "identifier" whatever prefix or default
        // namespace the record uses.
        factory.setNamespaceAware(true);
        Document record = factory.newDocumentBuilder()
                .parse(new InputSource(new StringReader(exchange.getIn().getBody(String.class))));
        XPath xpath = XPathFactory.newInstance().newXPath();
        // The identifier is trimmed. A record without a header identifier gives a URL ending in
        // "identifier=". For example, base "x/oai" and identifier "oai:x:1" give
        // "x/oai?verb=GetRecord&metadataPrefix=oai_dc&identifier=oai:x:1".
        String recordUrl = job.baseUrl + "?verb=GetRecord&metadataPrefix=oai_dc&identifier="
                + xpath.evaluate("//*[local-name()='header']/*[local-name()='identifier']", record).trim();

        List<ValidationIssue> issues = new ArrayList<>();
        List<ValidationRuleResult> results = new ArrayList<>();
        // Results follow the guidelines order and then the rule order in the file, and issues keep
        // the same order; the tests' issue indexes depend on it.
        for (String name : names) {
            for (JsonNode rule : guidelines.get(name)) {
                ValidationRuleResult result = new ValidationRuleResult();
                result.validationJobId = job.id;
                result.guidelines = name;
                result.ruleName = rule.get("name").asText();
                result.ruleId = rule.get("id").asText();
                result.ruleWeight = rule.get("weight").asInt();
                result.recordUrl = recordUrl;
                result.requirement_level = rule.get("level").asText();
                result.description = rule.get("description").asText();
                result.fair_principles = rule.get("fairPrinciples").asText();
                result.link = rule.get("link").asText();
                try {
                    // XPath's boolean conversion makes a node-set true when it holds a node, so a
                    // rule may simply select the element it requires.
                    if ((Boolean) xpath.evaluate(rule.get("xpath").asText(), record, XPathConstants.BOOLEAN)) {
                        result.status = "SUCCESS";
                        result.score = 100;
                    } else {
                        // A failure leaves score at its default of 0.
                        result.status = "FAILURE";
                        // Only level MANDATORY makes an error; any other level makes a warning.
                        result.hasErrors = "MANDATORY".equals(result.requirement_level);
                        result.hasWarnings = !result.hasErrors;
                        ValidationIssue issue = new ValidationIssue();
                        issue.setValidationJobId(job.id);
                        issue.setRuleName(result.ruleName);
                        issue.setRuleId(result.ruleId);
                        issue.setRecordUrl(recordUrl);
                        // The issue text is the rule's description, which later becomes the
                        // grouped descriptor's description.
                        issue.setIssueText(result.description);
                        issue.setIssueType(result.hasErrors ? "ERROR" : "WARNING");
                        issue.setSuggestion(rule.get("suggestion").asText());
                        issues.add(issue);
                    }
                } catch (Exception e) {
                    // Any exception here, from a bad XPath or from a missing xpath or suggestion
                    // field, turns only this rule into ERROR, with no issue, no flag and a score
                    // of 0. The other rules still run, and internalError may be null when the
                    // exception has no message.
                    result.status = "ERROR";
                    result.internalError = e.getMessage();
                }
                results.add(result);
            }
        }
        // Map.of gives a fixed map, but its lists are the ArrayLists built above.
        exchange.getIn().setBody(Map.of("issues", issues, "results", results));
    }
}
