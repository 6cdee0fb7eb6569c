/*
 * Converts validation issues between the entity and its DTO, copying job id, rule name, rule id,
 * record URL, issue text and issue type. The DTO is assembled through its builder, while the
 * entity is created empty and filled with setters. Both directions return null for null input.
 */
package eu.bratavex.validatorapi.mapper;

import eu.bratavex.validator.api.response.ValidationIssueDto;
import eu.bratavex.validatorapi.entities.ValidationIssue;

import org.springframework.stereotype.Component;

@Component
public class ValidationIssueMapperImpl implements ValidationIssueMapper {

    @Override
    public ValidationIssueDto toDto(ValidationIssue validationIssue) {
        if ( validationIssue == null ) {
            return null;
        }

        // All six values go into the builder before build() creates the DTO. A property added to
        // the DTO but not set here is simply absent from the result.
        ValidationIssueDto.ValidationIssueDtoBuilder validationIssueDto = ValidationIssueDto.builder();

        validationIssueDto.validationJobId( validationIssue.getValidationJobId() );
        validationIssueDto.ruleName( validationIssue.getRuleName() );
        validationIssueDto.ruleId( validationIssue.getRuleId() );
        validationIssueDto.recordUrl( validationIssue.getRecordUrl() );
        validationIssueDto.issueText( validationIssue.getIssueText() );
        validationIssueDto.issueType( validationIssue.getIssueType() );

        return validationIssueDto.build();
    }

    @Override
    public ValidationIssue toValidationIssue(ValidationIssueDto validationIssueDto) {
        if ( validationIssueDto == null ) {
            return null;
        }

        // The entity comes from its no-arg constructor and is filled through setters, so it is not
        // persisted or managed when returned.
        ValidationIssue validationIssue = new ValidationIssue();

        validationIssue.setValidationJobId( validationIssueDto.getValidationJobId() );
        validationIssue.setRuleName( validationIssueDto.getRuleName() );
        validationIssue.setRuleId( validationIssueDto.getRuleId() );
        validationIssue.setRecordUrl( validationIssueDto.getRecordUrl() );
        validationIssue.setIssueText( validationIssueDto.getIssueText() );
        validationIssue.setIssueType( validationIssueDto.getIssueType() );

        return validationIssue;
    }
}
