/*
 * Copies summary fields one-to-one between the SummaryResult entity and SummaryResultDto, in both
 * directions, with no renaming or computed values. Each method returns null for a null argument.
 * Otherwise it builds a fresh target with the no-arg constructor and fills it through setters from
 * the source's getters. Both methods copy the same fifteen properties, so a property added to both
 * classes needs a matching line in each method, or it is silently lost on conversion.
 */
package eu.bratavex.validatorapi.mapper;

import eu.bratavex.validator.api.response.SummaryResultDto;
import eu.bratavex.validatorapi.entities.SummaryResult;

import org.springframework.stereotype.Component;

@Component
public class SummaryResultMapperImpl implements SummaryResultMapper {

    @Override
    public SummaryResultDto toDto(SummaryResult summaryResult) {
        // A null entity yields null rather than an empty DTO, so callers that chain on the result
        // must check for null.
        if ( summaryResult == null ) {
            return null;
        }

        SummaryResultDto summaryResultDto = new SummaryResultDto();

        // Each property is copied independently, so the order of these calls does not matter. The
        // DTO gets exactly the entity's values, with no defaults substituted.
        summaryResultDto.setValidationJobId( summaryResult.getValidationJobId() );
        summaryResultDto.setRuleName( summaryResult.getRuleName() );
        summaryResultDto.setRuleId( summaryResult.getRuleId() );
        summaryResultDto.setRule_weight( summaryResult.getRule_weight() );
        summaryResultDto.setRequirement_level( summaryResult.getRequirement_level() );
        summaryResultDto.setDescription( summaryResult.getDescription() );
        summaryResultDto.setFair_principles( summaryResult.getFair_principles() );
        summaryResultDto.setLink( summaryResult.getLink() );
        summaryResultDto.setGuidelines( summaryResult.getGuidelines() );
        summaryResultDto.setInternal_error( summaryResult.getInternal_error() );
        summaryResultDto.setRule_status( summaryResult.getRule_status() );
        // The passed and failed record values are carried over unchanged. Nothing here checks them
        // against each other or recomputes them from other fields.
        summaryResultDto.setPassed_records( summaryResult.getPassed_records() );
        summaryResultDto.setFailed_records( summaryResult.getFailed_records() );
        summaryResultDto.setHas_errors( summaryResult.isHas_errors() );
        summaryResultDto.setHas_warnings( summaryResult.isHas_warnings() );

        return summaryResultDto;
    }

    @Override
    public SummaryResult toSummaryResult(SummaryResultDto summaryResultDto) {
        // Follows the same null rule as toDto. The entity is built with new, so it is not attached
        // to any persistence context when returned.
        if ( summaryResultDto == null ) {
            return null;
        }

        SummaryResult summaryResult = new SummaryResult();

        summaryResult.setValidationJobId( summaryResultDto.getValidationJobId() );
        summaryResult.setRuleName( summaryResultDto.getRuleName() );
        // Rule weight is set before rule id here, unlike toDto, but each setter is independent, so
        // the outcome is the same.
        summaryResult.setRule_weight( summaryResultDto.getRule_weight() );
        summaryResult.setRuleId( summaryResultDto.getRuleId() );
        summaryResult.setRequirement_level( summaryResultDto.getRequirement_level() );
        summaryResult.setDescription( summaryResultDto.getDescription() );
        summaryResult.setFair_principles( summaryResultDto.getFair_principles() );
        summaryResult.setLink( summaryResultDto.getLink() );
        summaryResult.setGuidelines( summaryResultDto.getGuidelines() );
        summaryResult.setInternal_error( summaryResultDto.getInternal_error() );
        summaryResult.setRule_status( summaryResultDto.getRule_status() );
        summaryResult.setPassed_records( summaryResultDto.getPassed_records() );
        summaryResult.setFailed_records( summaryResultDto.getFailed_records() );
        summaryResult.setHas_errors( summaryResultDto.isHas_errors() );
        summaryResult.setHas_warnings( summaryResultDto.isHas_warnings() );

        return summaryResult;
    }
}
