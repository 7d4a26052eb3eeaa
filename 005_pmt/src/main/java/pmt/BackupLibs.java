package pmt;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

import pmt.utils.CopyUtils;

public class BackupLibs extends CustomCodeAction
{
    @Override
    public String getInstallStatusMessage()
    {
        return "Install lib Files";
    }

    @Override
    public String getUninstallStatusMessage()
    {
        return "Uninstall lib Files";
    }

    @Override
    public void install(InstallerProxy installerProxy) throws InstallException
    {
        // move the libraries listed for deletion into the backup lib folder
        String libsToDeleteCommaSep = installerProxy.substitute("$DELETE_FILES_LIB$");
        // Entries are not trimmed, so names must be separated by bare commas; a space would become
        // part of the file name.
        String[] libsToDelete = libsToDeleteCommaSep.split(",");
        String srcDir = installerProxy.substitute("$USER_MAGIC_FOLDER_4$");
        String backupDir = installerProxy.substitute("$USER_MAGIC_FOLDER_2$");
        // Both install loops write into this lib subfolder of the backup folder.
        String destDir = backupDir + File.separator + "lib";
        for (String libToDelete : libsToDelete)
        {
            // An empty name (an empty list, or two commas in a row) would name the lib folder itself.
            if (libToDelete.isEmpty())
            {
                continue;
            }
            IALog.log("Backing up library " + libToDelete);
            CopyUtils.moveFile(srcDir + File.separator + libToDelete, destDir);
        }

        // copy existing versions of the libraries added by the installation into the backup lib folder
        String libsAddedDuringInstallation = installerProxy.substitute("$UNINSTALL_ADDED_FILES_LIB$");
        String[] libsToBackup = libsAddedDuringInstallation.split(",");
        for (String libToBackup : libsToBackup)
        {
            IALog.log("Backing up library " + libToBackup);
            // A library new to this installation has no existing version, so absent files are
            // skipped, and so are empty names.
            if (!libToBackup.isEmpty() && new File(srcDir + File.separator + libToBackup).exists())
            {
                CopyUtils.copyFile(srcDir + File.separator + libToBackup, destDir);
            }
        }
    }

    @Override
    public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException
    {
        String libsAddedDuringInstallation = uninstallerProxy.substitute("$UNINSTALL_ADDED_FILES_LIB$");
        // This is the same list that install backs up, and the backup copies are left where they
        // are.
        String[] libsToDelete = libsAddedDuringInstallation.split(",");
        String srcDir = uninstallerProxy.substitute("$USER_MAGIC_FOLDER_4$");
        for (String libToDelete : libsToDelete)
        {
            if (libToDelete.isEmpty())
            {
                continue;
            }
            CopyUtils.deleteFile(srcDir + File.separator + libToDelete);
        }
    }
}
