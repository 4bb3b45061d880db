/*
 * Declares storage management for archive devices and directories: creation, lookup, deletion and
 * used or free space read from the database or from disk. Default methods build id-based
 * operations on top of these. Each one looks the entity up by id and throws when it is missing. It
 * then copies only the non-null fields of the given object, shifts free space by the change in
 * size and saves through updateDevice or updateDirectory. Sizes and free space are in MB, as
 * Device and Directory keep them.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.exception.DeviceNotExistOnDiskException;
import com.valdador.pwfl.archive.exception.DeviceNotFoundException;
import com.valdador.pwfl.archive.exception.NotEnoughSpaceOnDeviceException;
import com.valdador.pwfl.archive.exception.RemovingDeviceWithDirException;
import com.valdador.pwfl.archive.exception.RemovingDirWithDocClassException;
import com.valdador.pwfl.archive.exception.RemovingRootDirectoryException;

import java.util.List;
import java.util.Map;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.transaction.annotation.Transactional;

/**
 * Devices and directories of the archive, their folders on disk and their free space.
 */
public interface ArchiveStorageService {

	void createDevice(Device dev) throws DeviceNotExistOnDiskException;

	void createDirectory(Directory dir) throws DeviceNotFoundException, NotEnoughSpaceOnDeviceException;

	Device getDevice(String name, String... joins);

	String getDirectoryPath(Directory dir);

	/** Path of the directory, with the date tokens filled from the file's date (today's without a file). */
	String resolveDirectoryPath(Directory dir, WfFile wfFile);

	void deleteDevice(String devName) throws RemovingDeviceWithDirException;

	void forceDeleteDeviceByName(String devName);

	void deleteDirectory(String dirName) throws RemovingRootDirectoryException, RemovingDirWithDocClassException;

	boolean isRootDirectory(Directory dir);

	List<Directory> getChildDirectories(Directory dir);

	Directory getDirectory(String name, String... joins);

	List<Device> getAllDevices(String... joins);

	Device getDeviceById(Long deviceId, String... joins);

	List<Directory> getAllDirectories(String... joins);

	void updateDevice(Device dev);

	void updateDirectory(Directory dir);

	List<Directory> findDirectoriesByCriteria(DetachedCriteria dc);

	Directory getDirectory(Long dirId, String... joins);

	List<Directory> getSubDirectories(Long dirId, String... joins);

	void deleteDirectory(Long dirId);

	Device getDeviceForDocumentClass(Long dcId, String... joins);

	Long getDirectoryUsedSpaceFromDB(Directory dir);

	Long getDirectoryFreeSpaceFromDB(Directory dir);

	Long getDirectoryUsedSpaceOnDisc(Directory dir);

	Long getDirectoryFreeSpaceOnDisc(Directory dir);

	/** Directory id to its free space in MB. */
	Map<Long, Long> getAllDirectoriesFreeSpaceFromDB();

	/** Creates the device and returns its id. */
	@Transactional
	default Long addDevice(Device dev) throws DeviceNotExistOnDiskException {
		// The id is read after createDevice, so this relies on createDevice giving the same object
		// its generated id.
		createDevice(dev);
		return dev.getId();
	}

	/** Creates the directory on its device and returns its id. */
	@Transactional
	default Long addDirectory(Directory dir) throws DeviceNotFoundException, NotEnoughSpaceOnDeviceException {
		createDirectory(dir);
		return dir.getId();
	}

	@Transactional
	default List<Directory> getDirectoriesForDevice(Long deviceId) {
		DetachedCriteria dc = DetachedCriteria.forClass(Directory.class);
		// Filters on the id of the directory's device association.
		dc.add(Restrictions.eq("device.id", deviceId));
		return findDirectoriesByCriteria(dc);
	}

	@Transactional
	default void deleteDevice(Long deviceId) throws RemovingDeviceWithDirException {
		// Resolves the id to a name because deletion and its checks go through the name-based
		// overload.
		Device dev = getDeviceById(deviceId);
		if (dev == null) {
			// DeviceNotFoundException is thrown without a throws clause, so it must be an
			// unchecked exception.
			throw new DeviceNotFoundException("Nie znaleziono urządzenia o id: " + deviceId);
		}
		deleteDevice(dev.getDeviceName());
	}

	/**
	 * Takes over name, path and size of the given device; the free space moves by the change of
	 * size.
	 */
	@Transactional
	default void updateDevice(Long deviceId, Device changed) {
		Device dev = getDeviceById(deviceId);
		if (dev == null) {
			throw new DeviceNotFoundException("Nie znaleziono urządzenia o id: " + deviceId);
		}
		if (changed.getDeviceName() != null) {
			dev.setDeviceName(changed.getDeviceName());
		}
		if (changed.getDevicePath() != null) {
			dev.setDevicePath(changed.getDevicePath());
		}
		if (changed.getDeviceSize() != null) {
			// Example: size 1000 and free 400 with a new size of 1500 gives delta 500 and free
			// 900; a new size of 800 gives delta -200 and free 200. A missing old size counts as
			// 0.
			long delta = changed.getDeviceSize() - (dev.getDeviceSize() == null ? 0 : dev.getDeviceSize());
			dev.setDeviceSize(changed.getDeviceSize());
			// A missing free space counts as 0 before the delta is added.
			dev.setDeviceFreeSpace((dev.getDeviceFreeSpace() == null ? 0 : dev.getDeviceFreeSpace()) + delta);
		}
		updateDevice(dev);
	}

	/**
	 * Takes over name, size, threshold and parent of the given directory; the device's free space
	 * moves by the change of size.
	 */
	@Transactional
	default void updateDirectory(Long dirId, Directory changed) throws NotEnoughSpaceOnDeviceException {
		Directory dir = getDirectory(dirId);
		if (dir == null) {
			throw new IllegalArgumentException("Nie znaleziono katalogu o id: " + dirId);
		}
		if (changed.getDirectoryName() != null) {
			dir.setDirectoryName(changed.getDirectoryName());
		}
		if (changed.getDirectoryThreshold() != null) {
			dir.setDirectoryThreshold(changed.getDirectoryThreshold());
		}
		// The parent changes only when the given parent has an id other than this directory's own.
		// The parent is reloaded by id rather than taken from the given object.
		if (changed.getRootDir() != null && changed.getRootDir().getId() != null && !changed.getRootDir().getId().equals(dirId)) {
			dir.setRootDir(getDirectory(changed.getRootDir().getId()));
		}
		if (changed.getDirectorySize() != null) {
			// A missing old size counts as 0, so the whole new size is charged to the device.
			long oldSize = dir.getDirectorySize() == null ? 0 : dir.getDirectorySize();
			long delta = changed.getDirectorySize() - oldSize;
			Device dev = dir.getDevice();
			if (dev != null) {
				// Only growth is checked against the device's free space. Example: free 300 with
				// size 200 → 600 gives delta 400 > 300, which throws before anything is changed.
				if (delta > 0 && dev.getDeviceFreeSpace() < delta) {
					throw new NotEnoughSpaceOnDeviceException("Brak dostępnej przestrzeni. Dostępna przestrzeń na urządzeniu: "
							+ dev.getDeviceName() + " to " + dev.getDeviceFreeSpace());
				}
				// A negative delta returns space to the device: shrinking by 100 adds 100 to its
				// free space.
				dev.setDeviceFreeSpace(dev.getDeviceFreeSpace() - delta);
				updateDevice(dev);
			}
			dir.setDirectorySize(changed.getDirectorySize());
			// The directory's free space moves by the same delta; when it was null the old size
			// takes its place. Example: old size 200, null free space and new size 600 give free
			// space 200 + 400 = 600.
			dir.setDirectoryFreeSpace((dir.getDirectoryFreeSpace() == null ? oldSize : dir.getDirectoryFreeSpace()) + delta);
		}
		// Saved after the device so the directory and device figures change together.
		updateDirectory(dir);
	}
}
