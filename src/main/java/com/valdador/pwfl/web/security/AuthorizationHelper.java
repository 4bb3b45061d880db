/*
 * Guards controller actions with the current user's rights. The ensure methods check the user from
 * UserContext against Authorization or CheckProcessAccess and either run the given Callable,
 * returning its result with 200, or return an empty 403 without running it. The assert methods run
 * the caller's callback and then throw when the rights fall short. @SneakyThrows lets checked
 * exceptions from the callables and the rights lookups pass out undeclared.
 */
package com.valdador.pwfl.web.security;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.web.security.exception.NoRightsException;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.workflow.CheckProcessAccess;

import java.util.concurrent.Callable;

import lombok.SneakyThrows;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Access checks for controllers. A checkRight result of 0 is taken as full rights and -1 as none,
 * and ensureSearchAccess also accepts 1.
 */
@Component
public class AuthorizationHelper {

    /**
     * Used only by ensureProcessAccess.
     */
    @Autowired
    private CheckProcessAccess checkProcessAccess;
    /**
     * Used only by ensureFileModifyAccess to find the document class of a file.
     */
    @Autowired
    private FileService fileService;

    @SneakyThrows
    public <T> ResponseEntity<T> ensureProcessAccess(String processId, String rightKey, Callable<T> callable) {
        // Without an active user context the process check is skipped and the answer is 403;
        // otherwise the rights key chosen by the caller decides.
        if (UserContext.isActive() && checkProcessAccess.canUserViewProcessHistory(UserContext.current().getUser().getUserName(), processId, rightKey)) {
            // The callable runs only after the check passes, so its work never happens on a
            // refusal; a null result still gives 200.
            return new ResponseEntity<>(callable.call(), HttpStatus.OK);
        }
        return new ResponseEntity<>(HttpStatus.FORBIDDEN);
    }

    /**
     * Only full rights (0) on this process definition's view node count, so partial rights give
     * false.
     */
    @SneakyThrows
    public Boolean hasSearchProcessAccess(String processDefId) {
        // The node is the process-view node of this one process definition, checked for the
        // current user.
        int rights = Authorization.checkRight(
                RightTreeBuilder.builder().system().workflow().processes().view().custom(processDefId).build(),
                UserContext.current().getUser().getUserName(), false, false
        );
        // Compared as a primitive int, so the boxed result is never null.
        return rights == Authorization.FULL;
    }

    @SneakyThrows
    public void assertFullAdministrationRights(Runnable callbackIfHasNoRights) {
        String name = UserContext.current().getUser().getUserName();
        int right = Authorization.checkRight(RightTreeBuilder.builder().system().admin().build(), name, false, false);

        // Partial rights also fail here, not only a result of none.
        if(right != Authorization.FULL) {
            // The callback runs before the throw, so the caller can act on the refusal; the
            // exception still leaves this method afterwards.
            callbackIfHasNoRights.run();
            throw new NotFullRightsException();
        }
    }

    @SneakyThrows
    public void assertFullSystemRights(Runnable callbackIfHasNoRights) {
        String name = UserContext.current().getUser().getUserName();
        // Checks the root "system" node rather than the admin node.
        int right = Authorization.checkRight("system", name, false, false);

        if(right != Authorization.FULL) {
            callbackIfHasNoRights.run();
            throw new NotFullRightsException();
        }
    }

    @SneakyThrows
    public void assertFullOrPartRights(String rightsPath, Runnable callbackIfHasNoRights) {
        String name = UserContext.current().getUser().getUserName();
        // The path comes from the caller as a string and is checked as given.
        int right = Authorization.checkRight(rightsPath, name, false, false);

        // Only -1 fails, so partial rights pass.
        if(right == Authorization.NONE) {
            callbackIfHasNoRights.run();
            throw new NoRightsException();
        }
    }

    @SneakyThrows
    public <T> ResponseEntity<T> ensureFileAccess(Long fileId, Callable<T> callable) {
        // Read rights are checked for the file id itself.
        if (UserContext.isActive() && Authorization.hasRightsToReadFile(UserContext.current().getUser().getUserName(), fileId)) {
            return new ResponseEntity<>(callable.call(), HttpStatus.OK);
        }
        return new ResponseEntity<>(HttpStatus.FORBIDDEN);
    }

    @SneakyThrows
    public <T> ResponseEntity<T> ensureFileModifyAccess(Long fileId, Callable<T> callable) {
        if (UserContext.isActive()) {
            // The file is loaded only for an active user context.
            WfFile file = fileService.getFile(fileId, "documentClass");
            // Modify rights are checked against the file's document class, not against the file
            // id.
            if (Authorization.hasRightsToModifyFile(UserContext.current().getUser().getUserName(), file.getDocumentClass().getId())) {
                return new ResponseEntity<>(callable.call(), HttpStatus.OK);
            }
        }
        return new ResponseEntity<>(HttpStatus.FORBIDDEN);
    }

    @SneakyThrows
    public <T> ResponseEntity<T> ensureSearchAccess(Callable<T> callable) {
        // Reads the user straight from UserContext, with no isActive check first.
        final String currentUsername = UserContext.current().getUser().getUserName();
        // The general process-view node, not the node of a single process definition.
        final String rightLevel = RightTreeBuilder.builder().system().workflow().processes().view().build();

        int rights = Authorization.checkRight(rightLevel, currentUsername, false, false);
        // Accepts full rights (0) or 1 on the general process-view node.
        if (rights != Authorization.PARTIAL && rights != Authorization.FULL) {
            // Any other result, such as none, returns 403 without running the callable.
            return new ResponseEntity<>(HttpStatus.FORBIDDEN);
        }
        return new ResponseEntity<>(callable.call(), HttpStatus.OK);
    }

}
