/*
 * Spring component that adds no members, so groupToDescriptors runs the interface's default
 * method.
 */
package eu.bratavex.validatorapi.mapper;

import org.springframework.stereotype.Component;

@Component
public class IssueDescriptorDtoMapperImpl implements IssueDescriptorDtoMapper {
}
