package com.valdador.pwfl.favourites;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.favourites.exception.FavouritesUnauthorizedException;
import com.valdador.pwfl.favourites.support.UserHelper;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The favourites sets of users (pm_favourites_sets) and their elements (pm_favourites_elements).
 */
@Service
@Transactional
public class FavouritesService {

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private UserHelper userHelper;

	/**
	 * @return the set with its elements, or null
	 */
	public FavouritesSet getFavourites(Long id) {
		return id == null ? null : session().get(FavouritesSet.class, id);
	}

	/**
	 * @return the element, or null
	 */
	public FavouriteElement getFavourite(Long id) {
		return id == null ? null : session().get(FavouriteElement.class, id);
	}

	/**
	 * @return the user's sets by name
	 */
	public List<FavouritesSet> getUserFavourites(User user) {
		if (user == null) {
			return new ArrayList<>();
		}
		return session().createQuery("from FavouritesSet where user.objectId = :user order by name, id", FavouritesSet.class)
				.setParameter("user", user.getObjectId())
				.list();
	}

	/**
	 * Creates an empty set of the logged-in user.
	 *
	 * @throws ServiceException without name, or when the user has a set of the name
	 */
	public FavouritesSet createFavouritesSet(String name, String description) {
		User user = userHelper.getUser();
		if (user == null) {
			throw new FavouritesUnauthorizedException();
		}
		if (StringUtils.isBlank(name)) {
			throw new ServiceException("The favourites set needs a name");
		}
		Long count = session()
				.createQuery("select count(s) from FavouritesSet s where s.user.objectId = :user and s.name = :name", Long.class)
				.setParameter("user", user.getObjectId())
				.setParameter("name", name)
				.uniqueResult();
		if (count != null && count > 0) {
			throw new ServiceException("Favourites set [" + name + "] already exists");
		}
		FavouritesSet set = new FavouritesSet(name, description, session().get(User.class, user.getObjectId()));
		session().save(set);
		return set;
	}

	/**
	 * Stores the set with exactly the elements it holds (elements left out are deleted).
	 */
	public void updateFavourites(FavouritesSet set) {
		if (StringUtils.isBlank(set.getName())) {
			throw new ServiceException("The favourites set needs a name");
		}
		if (set.getId() == null) {
			session().save(set);
		} else if (!session().contains(set)) {
			if (session().get(FavouritesSet.class, set.getId()) == null) {
				throw new ServiceException("Favourites set [" + set.getId() + "] does not exist");
			}
			session().merge(set);
		}
		session().flush();
	}

	public void deleteFavourites(Long id) {
		FavouritesSet set = getFavourites(id);
		if (set != null) {
			session().delete(set);
		}
	}

	private Session session() {
		return sessionFactory.getCurrentSession();
	}
}
