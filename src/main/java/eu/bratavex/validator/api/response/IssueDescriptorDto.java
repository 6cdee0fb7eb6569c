/*
 * One issue text with its suggestion and the URL of every record that shows it.
 */
package eu.bratavex.validator.api.response;

import java.util.List;

import lombok.Data;

@Data
public class IssueDescriptorDto {

    private String description;

    private String suggestion;

    private List<String> records;
}
