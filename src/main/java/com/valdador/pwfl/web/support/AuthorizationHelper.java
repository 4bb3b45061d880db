/*
 * Runs a callable only when a user context is active and CheckProcessAccess allows that user,
 * under the given right key, to view the history of processId. The callable's result is wrapped in
 * a 200 response; otherwise a 401 with no body is returned. Exceptions from the callable, checked
 * ones included, propagate unchanged.
 */
package com.valdador.pwfl.web.support;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.workflow.CheckProcessAccess;

import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component("supportAuthorizationHelper")
public class AuthorizationHelper {

    @Autowired
    private CheckProcessAccess checkProcessAccess;

    public <T> ResponseEntity<T> ensureProcessAccess(String processId, String rightKey, Callable<T> callable) {
        // isActive is tested first, so current() is only reached when a context exists.
        if (UserContext.isActive()
                && checkProcessAccess.canUserViewProcessHistory(
                    UserContext.current().getUser().getUserName(),
                    processId,
                    rightKey)
            ) {
            try {
                return new ResponseEntity<>(callable.call(), HttpStatus.OK);
            } catch (Throwable throwable) {
                // throwError always throws; the throw keyword here only lets the branch end
                // without a return value.
                throw throwError(throwable);
            }
        } else {
            return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
        }
    }

    // Rethrows any throwable unchecked without wrapping it
    private static <T extends Throwable> RuntimeException throwError(Throwable t) throws T {
        throw (T) t;
    }

}
