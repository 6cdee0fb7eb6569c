/*
 * Declares conversion in both directions between the SummaryResult entity and SummaryResultDto,
 * using the Spring component model.
 */
package eu.bratavex.validatorapi.mapper;

import eu.bratavex.validator.api.response.SummaryResultDto;
import eu.bratavex.validatorapi.entities.SummaryResult;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface SummaryResultMapper {

    SummaryResultDto toDto(SummaryResult summaryResult);

    SummaryResult toSummaryResult(SummaryResultDto summaryResultDto);
}
