package pmt.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * a bunch of file related util methods
 */
public class CopyUtils {

	/**
	 * recursively copies srcDir to destDir
	 *
	 * @param srcDir: src directory to be copied
	 * @param destDir: destination directory to which srcDir is to be copied
	 * @return true if copy succeeded, false otherwise
	 */
	public static boolean copyDir(String srcDir, String destDir){

		File src = new File(srcDir);
		File dest = new File(destDir);

		try{
			FileUtils.copyDirectory(src, dest);
			return true;
		}
		catch(IOException e){
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * copies srcFile to destDir
	 *
	 * @param srcFile: src file to be copied
	 * @param destDir: destination directory to which srcFile is to be copied
	 * @return true if copy succeeded, false otherwise
	 */
	public static boolean copyFile(String srcFile, String destDir){

		File src = new File(srcFile);
		File dest = new File(destDir);

		try{
			FileUtils.copyFileToDirectory(src, dest);
			return true;
		}
		catch(IOException e){
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Copies a source file to a destination file (creates dest dir path if necessary)
	 *
	 * @param srcFile  : src file to be copied
	 * @param destFile : destination file to copy srcFile to
	 * @return true if copy succeeded, false otherwise
	 */
	public static boolean copyFileToPath(String srcFile, String destFile) {

		try {
			File src  = new File(srcFile);
			File dest = new File(destFile);

			// A missing source gives false without an exception or stack trace.
			if( !src.exists() ) {
				return false;
			}

			// The parent is null when destFile has no directory part, e.g. "out.txt".
			File parent = dest.getParentFile();
			if(parent != null && !parent.exists()) {
				parent.mkdirs();
			}

			FileUtils.copyFile(src, dest);
			return true;
		}
		catch(IOException e){
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * reads the file line by line, replaces every match of the regex searchFor
	 * by replaceBy and writes the result back to the same file
	 */
	public static boolean updateFile(String fullPathToFile, String searchFor, String replaceBy) {
		try{
			FileReader fr       = new FileReader(fullPathToFile);
			String totalStr     = "";

			try(BufferedReader br = new BufferedReader(fr)) {
				for(String s; (s = br.readLine()) != null; ) {
					totalStr = totalStr + s + System.lineSeparator();
				}

				// searchFor is a regex and replaceBy may use group references like $1; a bad
				// pattern throws and, caught below, gives false.
				totalStr         = totalStr.replaceAll(searchFor, replaceBy);
				// Creating the writer truncates the file, so the whole content must be read before
				// this point.
				FileWriter fw    = new FileWriter(fullPathToFile);
				fw.write(totalStr);
				fw.close();
			}

			return true;
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return false;
	}


	/**
	 * moves srcFile to destDir
	 *
	 * @param srcFile: src file to be moved
	 * @param destDir: destination directory to which srcFile is to be moved
	 * @return true if move succeeded, false otherwise
	 */
	public static boolean moveFile(String srcFile, String destDir){

		File src = new File(srcFile);
		File dest = new File(destDir);

		try{
			// true lets the destination directory be created if it does not exist.
			FileUtils.moveFileToDirectory(src, dest, true);
			return true;
		}
		catch(IOException e){
			e.printStackTrace();
		}

		return false;
	}


	/**
	 * moves srcFile to destFile (creates dest dir path if necessary)
	 *
	 * @param srcFile: src file to be moved
	 * @param destFile: destination file to move srcFile to
	 * @return true if move succeeded, false otherwise
	 */
	public static boolean moveFileToPath(String srcFile, String destFile){

		try{
			File src = new File(srcFile);
			File dest = new File(destFile);

			if( !src.exists() ) {
				return false;
			}

			// The parent is null when destFile has no directory part, so nothing is created.
			File parent = dest.getParentFile();
			if(parent != null && !parent.exists()) {
				parent.mkdirs();
			}

			FileUtils.moveFile(src, dest);
			return true;
		}
		catch(IOException e){
			e.printStackTrace();
		}

		return false;
	}


	/**
	 * moves srcDir to destDir
	 *
	 * @param srcDir: src directory to be moved
	 * @param destDir: destination directory to which srcDir is to be moved
	 * @return true if move succeeded, false otherwise
	 */
	public static boolean moveDir(String srcDir, String destDir){

		File src = new File(srcDir);
		File dest = new File(destDir);

		try{
			FileUtils.moveDirectory(src, dest);
			return true;
		}
		catch(IOException e){
			e.printStackTrace();
		}

		return false;
	}


	/**
	 * delete specified file
	 *
	 * @param fileToBeDeletedFullPath full path to file that is to be deleted
	 * @return true if removal succeeded, false otherwise
	 */
	public static boolean deleteFile(String fileToBeDeletedFullPath) {

		File file = new File(fileToBeDeletedFullPath);

		try {
			// deleteQuietly reports failure through its return value rather than by throwing, and
			// that value is not used, so true comes back whether or not anything was removed.
			FileUtils.deleteQuietly(file);
			return true;
		}
		catch(Exception e){
			//do nothing
		}

		return false;
	}


	/**
	 * deletes the specified folder and everything under it
	 *
	 * @param dirToBeDeletedFullPath full path to folder that is to be removed
	 * @return true if removal succeeded, false otherwise
	 */
	public static boolean deleteDir(String dirToBeDeletedFullPath) {

		File file = new File(dirToBeDeletedFullPath);

		try {
			FileUtils.deleteQuietly(file);
			return true;
		}
		catch(Exception e){
			//do nothing
		}

		return false;
	}

	/**
	 * cleans up all files in specified directory
	 *
	 * @param cleanUpDir full path to directory which is to be cleaned up
	 */
	public static void cleanUpOnlyFilesInDir(String cleanUpDir){

		File dir = new File(cleanUpDir);

		// A missing path or a plain file is silently ignored; there is nothing to clean.
		if( !dir.exists() || !dir.isDirectory()){
			return;
		}

		File[] files = dir.listFiles();

		if(files == null){
			return;
		}

		for(File file : files){

			// Only direct regular files are removed; subdirectories and everything under them are
			// left in place.
			if(file.isFile()){
				FileUtils.deleteQuietly(file);
			}
		}
	}


	/**
	 * retrieves recursive, sorted listing of specified directory
	 *
	 * @param startingDir directory whose listing is to be retrieved
	 * @return listing of given dir, empty list if none
	 * @throws FileNotFoundException "Directory does not exist"
	 */
	public static List<File> getFileListing(File startingDir) throws FileNotFoundException{
		// This check must come first: a missing directory throws FileNotFoundException and a plain
		// file throws IllegalArgumentException.
		validateDirectory(startingDir);
		List<File> result = getFileListingNoSort(startingDir);
		// File sorts by pathname, so each directory comes just before its own entries.
		Collections.sort(result);
		return result;
	}

	private static void validateDirectory(File dir) throws FileNotFoundException{

		if (!dir.exists()) {
			throw new FileNotFoundException("Directory does not exist: " + dir);
		}
		if (!dir.isDirectory()) {
			throw new IllegalArgumentException("Not a directory: " + dir);
		}
	}


	/**
	 * Directories are listed along with their contents, e.g. for a/b/c.txt the result holds a/b
	 * and a/b/c.txt.
	 */
	private static List<File> getFileListingNoSort(File startingDir) throws FileNotFoundException {

		List<File> result = new ArrayList<>();

		File[] filesAndDirs = startingDir.listFiles();

		// listFiles returns null on an I/O error, which is treated as an empty directory.
		if(filesAndDirs == null){
			return result;
		}

		for(File file : filesAndDirs){

			result.add(file);
			if(file.isDirectory()){

				List<File> deeperList = getFileListingNoSort(file);
				result.addAll(deeperList);
			}
		}

		return result;
	}


	/**
	 * copies specified files to specified destination directory
	 *
	 * @param srcFiles list of source file names (full path)
	 * @param destDir  full path to destination directory
	 * @return true if all source files were copied without error, false otherwise
	 */
	public static boolean copyFiles(ArrayList<String> srcFiles, String destDir) {

		boolean returnVal = true;

		//copy over each applicable file
		for(String fileName : srcFiles){
			// Once one copy fails, && short-circuits and the remaining files are not attempted.
			returnVal = returnVal && copyFile(fileName, destDir);
		}

		return returnVal;
	}


	/**
	 * moves specified files to specified destination directory
	 *
	 * @param srcFiles list of source file names (full path)
	 * @param destDir  full path to destination directory
	 * @return true if all source files were moved without error, false otherwise
	 */
	public static boolean moveFiles(ArrayList<String> srcFiles, String destDir){

		boolean returnVal = true;

		//move over each applicable file
		for(String fileName : srcFiles){
			// After the first failed move the rest are skipped, so they stay at their source
			// paths.
			returnVal = returnVal && moveFile(fileName, destDir);
		}

		return returnVal;
	}


	/**
	 * deletes specified files
	 *
	 * @param srcFiles list of source file names (full path)
	 * @return true if all source files where deleted without error, false otherwise
	 */
	public static boolean deleteFiles(ArrayList<String> srcFiles){

		boolean returnVal = true;

		//delete over each applicable file
		for(String fileName : srcFiles){
			// deleteFile returns true whenever no exception escapes, so this is normally true.
			returnVal = returnVal && deleteFile(fileName);
		}

		return returnVal;
	}

	/**
	 * deletes specified directories
	 *
	 * @param srcDirs list of source directories (full path)
	 * @return true if all directories were deleted without error, false otherwise
	 */
	public static boolean deleteDirs(ArrayList<String> srcDirs){

		boolean returnVal = true;

		//delete over each applicable dir
		for(String fileName : srcDirs){
			returnVal = returnVal && deleteDir(fileName);
		}

		return returnVal;
	}

}
