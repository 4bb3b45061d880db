/*
 * Flattens the list-valued fields of each user row into one comma-separated string per table
 * column, for display in a displaytag table. For each row, displaytag sets the current row object
 * and then calls these getters. Each getter casts that row and joins one of its collections with
 * ", ".
 */
package com.talrarex.util;

import com.talrarex.struts.action.MapsAdminAction;

import org.displaytag.decorator.TableDecorator;
import org.springframework.util.StringUtils;

public class UserMappingDecorator extends TableDecorator{

	public String getGroupsName(){
		// Every row in the decorated list must be an ExtendedUserDto, or this cast throws
		// ClassCastException. The same holds for each getter below.
		MapsAdminAction.ExtendedUserDto user = (MapsAdminAction.ExtendedUserDto)getCurrentRowObject();
		// Spring returns an empty string for a null or empty collection, so the cell shows blank.
		// A list of "Admin" and "Editor" becomes "Admin, Editor".
		return StringUtils.collectionToDelimitedString(user.getGroupsName(), ", ");
	}
	
	public String getPositionsName(){
		MapsAdminAction.ExtendedUserDto user = (MapsAdminAction.ExtendedUserDto)getCurrentRowObject();
		return StringUtils.collectionToDelimitedString(user.getPositionsName(), ", ");
	}
	
	public String getPositionsSymbol(){
		MapsAdminAction.ExtendedUserDto user = (MapsAdminAction.ExtendedUserDto)getCurrentRowObject();
		return StringUtils.collectionToDelimitedString(user.getPositionsSymbol(), ", ");
	}
	
	public String getRolesName(){
		MapsAdminAction.ExtendedUserDto user = (MapsAdminAction.ExtendedUserDto)getCurrentRowObject();
		return StringUtils.collectionToDelimitedString(user.getRolesName(), ", ");
	}
	
	public String getRolesId(){
		MapsAdminAction.ExtendedUserDto user = (MapsAdminAction.ExtendedUserDto)getCurrentRowObject();
		// Role ids are joined through each element's toString, so ids 3 and 7 render as "3, 7".
		return StringUtils.collectionToDelimitedString(user.getRolesId(), ", ");
	}
	
	public String getOrganizationalUnitsName(){
		MapsAdminAction.ExtendedUserDto user = (MapsAdminAction.ExtendedUserDto)getCurrentRowObject();
		return StringUtils.collectionToDelimitedString(user.getOrganizationalUnitsName(), ", ");
	}
	
	public String getOrganizationalUnitsSymbol(){
		MapsAdminAction.ExtendedUserDto user = (MapsAdminAction.ExtendedUserDto)getCurrentRowObject();
		return StringUtils.collectionToDelimitedString(user.getOrganizationalUnitsSymbol(), ", ");
	}
}
