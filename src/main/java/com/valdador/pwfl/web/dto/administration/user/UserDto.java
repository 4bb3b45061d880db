/*
 * Turns a User entity into a transferable copy of its scalar fields, either fresh through from or
 * through get, which reads a static Guava LoadingCache keyed by user id and shared by all callers.
 * On a cache miss the loader asks the user service and uses the private constructor. Neither path
 * fills positions or groups, so they stay null unless set afterwards.
 */
package com.valdador.pwfl.web.dto.administration.user;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.dto.administration.GroupDto;
import com.valdador.pwfl.web.dto.administration.structure.position.PositionDto;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserDto {

	private Long objectId;
	private String userName;
	private String firstName;
	private String lastName;
	private String email;
	private String number;
	private Boolean active;
	private Boolean onlySsoLogin;
	private List<PositionDto> positions;
	private List<GroupDto> groups;
	
	// Short-lived cache of users looked up by user id
	private static LoadingCache<String, UserDto> loadingCache;
	
	static {
		// An entry written more than ten seconds ago is reloaded when next read, and at most about
		// 100 entries are kept.
		loadingCache = CacheBuilder.newBuilder()
			    .refreshAfterWrite(10, TimeUnit.SECONDS)
			    .maximumSize(100)
			    .build(
			        new CacheLoader<String, UserDto>() {
			          @Override
			          public UserDto load(String userId) throws Exception {
			        	UserService userService = ServiceFactory.getUserService();
			        	User user = userService.getUser(userId);
						if (user != null) {
							return new UserDto(user);
						}
						// Guava refuses a null load result by throwing InvalidCacheLoadException,
						// so an unknown user is not stored and get returns null.
						return null;
			          }
			        }
			    );
	}

	/**
	 * Returns null both for an absent user and when the loader throws a checked exception;
	 * unchecked ones still propagate as UncheckedExecutionException.
	 */
	public static UserDto get(String userId) {
		try {
			return loadingCache.get(userId);
		} catch (ExecutionException | CacheLoader.InvalidCacheLoadException e) {
			return null;
		}
	}
	
	
	/**
	 * Called only by the cache loader; it copies the same eight scalar fields as from.
	 */
	private UserDto(User user) {
		setObjectId(user.getObjectId());
		setUserName(user.getUserName());
		setFirstName(user.getFirstName());
		setLastName(user.getLastName());
		setEmail(user.getEmail());
		setNumber(user.getNumber());
		setActive(user.isActive());
		setOnlySsoLogin(user.isOnlySsoLogin());
	}
	
	public static UserDto from(User user) {
		return UserDto.builder()
			.objectId(user.getObjectId())
			.userName(user.getUserName())
			.firstName(user.getFirstName())
			.lastName(user.getLastName())
			.email(user.getEmail())
			.number(user.getNumber())
			.active(user.isActive())
			.onlySsoLogin(user.isOnlySsoLogin())
			.build();		
	}
}
