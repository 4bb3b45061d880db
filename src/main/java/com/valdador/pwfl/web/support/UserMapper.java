/*
 * Converts a User entity into a UserMappingDto, copying its identity fields and building four
 * sorted collections. Groups come straight from the user; organizational units, roles and
 * positions are all reached through the user's positions. Every sort uses the collator from
 * CollatorInstance.get().
 */
package com.valdador.pwfl.web.support;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.CollatorInstance;
import com.valdador.pwfl.web.dto.administration.GroupDto;
import com.valdador.pwfl.web.dto.administration.MappingRoleDto;
import com.valdador.pwfl.web.dto.administration.structure.organizationalUnit.OrganizationalUnitDto;
import com.valdador.pwfl.web.dto.administration.structure.position.PositionDto;
import com.valdador.pwfl.web.dto.administration.user.UserMappingDto;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class UserMapper {

    public UserMappingDto fromEntity(User user) {
        // Positions without an organizational unit are dropped. Two positions in the same unit
        // give two unit entries, because that list is not deduplicated. Roles from all positions
        // are flattened and sorted by role id, then put into a LinkedHashSet, which keeps that
        // order and drops repeats by MappingRoleDto equality.
        return UserMappingDto.builder()
                .objectId(user.getObjectId())
                .userName(user.getUserName())
                .firstName(user.getFirstName())
                .lastName(user.getLastName())
                .groups((List) user.getGroups().stream()
                        .map(GroupDto::fromDomain)
                        .sorted(Comparator.comparing(GroupDto::getName, CollatorInstance.get()))
                        .collect(Collectors.toList()))
                .organizationalUnits((List) user.getPositions().stream()
                        .map(Position::getOrganizationalUnit)
                        .filter(Objects::nonNull)
                        .map(OrganizationalUnitDto::from)
                        .sorted(Comparator.comparing(OrganizationalUnitDto::getName, CollatorInstance.get()))
                        .collect(Collectors.toList()))
                .roles((Set) user.getPositions().stream()
                        .map(Position::getRoles)
                        .flatMap(Collection::stream)
                        .map(MappingRoleDto::fromEntity)
                        .sorted(Comparator.comparing(MappingRoleDto::getRoleId, CollatorInstance.get()))
                        .collect(Collectors.toCollection(LinkedHashSet::new)))
                .positions((List) user.getPositions().stream()
                        .map(PositionDto::fromDomain)
                        .sorted(Comparator.comparing(PositionDto::getName, CollatorInstance.get()))
                        .collect(Collectors.toList()))
                .build();
    }
}
