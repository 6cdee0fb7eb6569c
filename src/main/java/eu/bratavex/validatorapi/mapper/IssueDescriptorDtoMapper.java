/*
 * Spring-injectable mapper that folds flat issue-record tuples into one descriptor per distinct
 * issue text. Each descriptor carries the issue text, a suggestion and the record URLs of every
 * tuple with that text.
 */
package eu.bratavex.validatorapi.mapper;

import eu.bratavex.validator.api.response.IssueDescriptorDto;
import eu.bratavex.validatorapi.entities.IssueRecordTuple;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface IssueDescriptorDtoMapper {

    default List<IssueDescriptorDto> groupToDescriptors(final List<IssueRecordTuple> tuples) {
        // LinkedHashMap keeps descriptors in the order each issue text first appears. For example,
        // tuples (A,s1,r1), (B,s2,r2), (A,s3,r3) give A with s1 and [r1, r3], then B with s2 and
        // [r2]. An empty list gives an empty result.
        final Map<String, IssueDescriptorDto> grouped = new LinkedHashMap<>();
        for (final IssueRecordTuple tuple : tuples) {
            final IssueDescriptorDto dto = grouped.computeIfAbsent(tuple.getIssueText(), key -> {
                final IssueDescriptorDto newDto = new IssueDescriptorDto();
                newDto.setDescription(key);
                // The suggestion is taken only from the first tuple with this text, so a different
                // suggestion on a later tuple is dropped.
                newDto.setSuggestion(tuple.getSuggestion());
                newDto.setRecords(new ArrayList<>());
                return newDto;
            });
            // Duplicate record URLs are not filtered, so the same URL can appear twice under one
            // descriptor.
            dto.getRecords().add(tuple.getRecordUrl());
        }
        return new ArrayList<>(grouped.values());
    }
}
