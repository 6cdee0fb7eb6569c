/*
 * Copies per-record rule results between ValidationRuleResult and ValidationRuleResultDto field by
 * field, in both directions. Both methods transfer the same fifteen properties, including the five
 * that make up the entity's composite key. Null input returns null, and each call builds a new
 * target object rather than updating an existing one.
 */
package eu.bratavex.validatorapi.mapper;

import eu.bratavex.validator.api.response.ValidationRuleResultDto;
import eu.bratavex.validatorapi.entities.ValidationRuleResult;

import org.springframework.stereotype.Component;

@Component
public class ValidationRequestMapperImpl implements ValidationRequestMapper {

    @Override
    public ValidationRuleResultDto toDto(ValidationRuleResult validationRuleResult) {
        if ( validationRuleResult == null ) {
            return null;
        }

        ValidationRuleResultDto validationRuleResultDto = new ValidationRuleResultDto();

        // validationJobId, ruleName, ruleId, ruleWeight and recordUrl form the entity's composite
        // key. Dropping any of them here would leave the DTO without the values needed to identify
        // the row.
        validationRuleResultDto.setValidationJobId( validationRuleResult.getValidationJobId() );
        validationRuleResultDto.setGuidelines( validationRuleResult.getGuidelines() );
        validationRuleResultDto.setRuleName( validationRuleResult.getRuleName() );
        validationRuleResultDto.setRuleId( validationRuleResult.getRuleId() );
        validationRuleResultDto.setRuleWeight( validationRuleResult.getRuleWeight() );
        validationRuleResultDto.setRecordUrl( validationRuleResult.getRecordUrl() );
        validationRuleResultDto.setRequirement_level( validationRuleResult.getRequirement_level() );
        validationRuleResultDto.setDescription( validationRuleResult.getDescription() );
        validationRuleResultDto.setFair_principles( validationRuleResult.getFair_principles() );
        validationRuleResultDto.setLink( validationRuleResult.getLink() );
        validationRuleResultDto.setInternalError( validationRuleResult.getInternalError() );
        validationRuleResultDto.setStatus( validationRuleResult.getStatus() );
        // Score and the two flags are copied as they stand. No score is derived from status or
        // flags at this point.
        validationRuleResultDto.setScore( validationRuleResult.getScore() );
        validationRuleResultDto.setHasErrors( validationRuleResult.isHasErrors() );
        validationRuleResultDto.setHasWarnings( validationRuleResult.isHasWarnings() );

        return validationRuleResultDto;
    }

    @Override
    public ValidationRuleResult toValidationRuleResult(ValidationRuleResultDto validationRuleResultDto) {
        if ( validationRuleResultDto == null ) {
            return null;
        }

        // The entity is built with new rather than loaded through JPA, so it is not managed by any
        // persistence context until a caller saves or merges it.
        ValidationRuleResult validationRuleResult = new ValidationRuleResult();

        validationRuleResult.setValidationJobId( validationRuleResultDto.getValidationJobId() );
        validationRuleResult.setGuidelines( validationRuleResultDto.getGuidelines() );
        validationRuleResult.setRuleName( validationRuleResultDto.getRuleName() );
        validationRuleResult.setRuleId( validationRuleResultDto.getRuleId() );
        // All five key fields must be set because the key is composite. A key field left unset
        // keeps its Java default, 0 for the ints and null for the Strings.
        validationRuleResult.setRuleWeight( validationRuleResultDto.getRuleWeight() );
        validationRuleResult.setRecordUrl( validationRuleResultDto.getRecordUrl() );
        validationRuleResult.setRequirement_level( validationRuleResultDto.getRequirement_level() );
        validationRuleResult.setDescription( validationRuleResultDto.getDescription() );
        validationRuleResult.setFair_principles( validationRuleResultDto.getFair_principles() );
        validationRuleResult.setLink( validationRuleResultDto.getLink() );
        validationRuleResult.setInternalError( validationRuleResultDto.getInternalError() );
        validationRuleResult.setStatus( validationRuleResultDto.getStatus() );
        validationRuleResult.setScore( validationRuleResultDto.getScore() );
        validationRuleResult.setHasErrors( validationRuleResultDto.isHasErrors() );
        validationRuleResult.setHasWarnings( validationRuleResultDto.isHasWarnings() );

        return validationRuleResult;
    }
}
