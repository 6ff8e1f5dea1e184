/*
 * Carries out an SCM export for an HgScmProviderRepository by doing a full checkout rather than an
 * unversioned copy. The overridden entry point casts the generic repository and resolves the
 * output directory against the file set's base directory. The checkout step then runs the
 * library's HgCheckOutCommand at the requested version, sharing this command's logger. The
 * checkout result is repackaged as an ExportScmResult.
 */
package com.atlassian.maven.plugins.sourcerelease.mojos.hg;

import java.io.File;

import org.apache.maven.scm.CommandParameter;
import org.apache.maven.scm.CommandParameters;
import org.apache.maven.scm.ScmException;
import org.apache.maven.scm.ScmFileSet;
import org.apache.maven.scm.ScmResult;
import org.apache.maven.scm.ScmVersion;
import org.apache.maven.scm.command.Command;
import org.apache.maven.scm.command.export.AbstractExportCommand;
import org.apache.maven.scm.command.export.ExportScmResult;
import org.apache.maven.scm.provider.ScmProviderRepository;
import org.apache.maven.scm.provider.hg.command.checkout.HgCheckOutCommand;
import org.apache.maven.scm.provider.hg.repository.HgScmProviderRepository;

public class HgExportCommand extends AbstractExportCommand implements Command {

    @Override
    protected ExportScmResult executeExportCommand(final ScmProviderRepository repository, final ScmFileSet fileSet,
            final ScmVersion scmVersion, final String outputDirectory) throws ScmException {
        // The cast throws ClassCastException if a repository from another provider is passed, so
        // callers must hand in an hg repository.
        return executeExportCommand((HgScmProviderRepository) repository, fileSet, scmVersion, outputDirectory);
    }

    private ExportScmResult executeExportCommand(final HgScmProviderRepository repository, final ScmFileSet fileSet,
            final ScmVersion scmVersion, final String outputDirectory) throws ScmException {
        // The checkout goes into outputDirectory resolved under the file set's base directory, so
        // base /work and output "src" give /work/src.
        final ScmFileSet checkoutDirectory = new ScmFileSet(new File(fileSet.getBasedir(), outputDirectory));
        getLogger().warn("----- Cloning remote hg repository " + repository.getURI());
        return checkoutRepository(repository, checkoutDirectory, scmVersion);
    }

    private ExportScmResult checkoutRepository(final ScmProviderRepository repository, final ScmFileSet checkoutDirectory,
            final ScmVersion scmVersion) throws ScmException {
        final CommandParameters parameters = new CommandParameters();
        // The requested version is the only parameter handed to the checkout command.
        parameters.setScmVersion(CommandParameter.SCM_VERSION, scmVersion);

        final HgCheckOutCommand command = new HgCheckOutCommand();
        command.setLogger(getLogger());
        // The checkout command gets the same logger, so its messages appear in the same build log
        // as the warning above.
        ScmResult result = command.execute(repository, checkoutDirectory, parameters);
        return newExportScmResult(result);
    }

    @SuppressWarnings("unused")
    private boolean pathMatches(final HgScmProviderRepository repository, final String path) {
        getLogger().debug("Checking if [" + repository.getURI() + "] is [" + path + "]");
        return repository.getURI().equals(path);
    }

    /**
     * Copies the command line, provider message, command output and success flag, so a checkout
     * that reports failure yields an export result whose success flag is false.
     */
    private ExportScmResult newExportScmResult(final ScmResult updateResult) {
        return new ExportScmResult(updateResult.getCommandLine(), updateResult.getProviderMessage(),
                updateResult.getCommandOutput(), updateResult.isSuccess());
    }

}
