package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.struts.action.AddDocClassProtectionAction.DocClassProtectionHelper;
import com.talrarex.struts.form.ProtectionForm;

import org.junit.jupiter.api.Test;

/**
 * A conditional protection compares an index with the typed value; an apostrophe in it stays part of the value.
 */
class DocClassProtectionConditionTest {

	@Test
	void comparedValueWithAnApostropheStaysOneSqlString() {
		ProtectionForm form = new ProtectionForm();
		form.setIndexId("5");
		form.setVarOperator("=");
		form.setIndexValues("O'Brien");
		assertEquals("idx0005 = 'O''Brien'", DocClassProtectionHelper.prepareCompareCondition(form));

		form.setVarOperator("IN");
		form.setIndexValues("O'Brien\nSmith");
		assertEquals("idx0005 IN ('O''Brien','Smith')", DocClassProtectionHelper.prepareCompareCondition(form));
	}
}
