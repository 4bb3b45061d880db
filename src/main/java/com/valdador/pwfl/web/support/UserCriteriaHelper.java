/*
 * Builds Hibernate DetachedCriteria over User for user searches. It uses either a loose OR match
 * on one free-text query or an AND match once separate first- and last-name filters are supplied.
 */
package com.valdador.pwfl.web.support;

import com.valdador.pwfl.administration.user.User;

import org.apache.commons.lang.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Component;

@Component
public class UserCriteriaHelper {


    /**
     * The AND form is used only when both name arguments are non-null, even if they are empty. For
     * example, firstNameQuery "Ann" with lastNameQuery null falls back to the OR form, and "Ann"
     * is ignored.
     */
    public DetachedCriteria createQueryCriteria(String query, String firstNameQuery, String lastNameQuery) {
        if (firstNameQuery == null || lastNameQuery == null) {
            return createOrCriteria(query);
        }
        else {
            return createAndCriteria(query, firstNameQuery, lastNameQuery);
        }
    }

    private DetachedCriteria createOrCriteria(String query) {
        DetachedCriteria criteria = DetachedCriteria.forClass(User.class);
      
        // A blank query adds no restriction at all, so the criteria match every user.
        if (StringUtils.isNotBlank(query)) {
            Disjunction or = Restrictions.disjunction();
            // The user name matches anywhere in the value, while names match only as a prefix. The
            // query "son" matches last name "Sonder" but not "Jackson".
            or.add(Restrictions.ilike("userName", query, MatchMode.ANYWHERE));
            or.add(Restrictions.ilike("firstName", query, MatchMode.START));
            or.add(Restrictions.ilike("lastName", query, MatchMode.START));
            criteria.add(or);
        }
        return criteria;
    }

    private DetachedCriteria createAndCriteria(String query, String firstNameQuery, String lastNameQuery) {
        DetachedCriteria criteria = DetachedCriteria.forClass(User.class);
        // Blank filters are skipped. If all three are blank, the conjunction is still added but
        // holds no conditions.
        Junction and = Restrictions.conjunction();

        if (StringUtils.isNotBlank(query)) {
            and.add(Restrictions.ilike("userName", query, MatchMode.ANYWHERE));
        }

        if (StringUtils.isNotBlank(firstNameQuery)) {
            // Unlike the OR form, the names here match anywhere in the value, not just as a
            // prefix.
            and.add(Restrictions.ilike("firstName", firstNameQuery, MatchMode.ANYWHERE));
        }

        if (StringUtils.isNotBlank(lastNameQuery)) {
            and.add(Restrictions.ilike("lastName", lastNameQuery, MatchMode.ANYWHERE));
        }

        criteria.add(and);
        return criteria;
    }
}
