/*
 * Manages archive storage devices and the directory trees placed on them, keeping database
 * records, folders on disk and space accounting in step. A device is validated and saved with its
 * whole size as free space. Creating a directory checks the device's free space, makes the folder
 * chain on disk, then deducts the directory size from the device and saves both. Directory paths
 * are rebuilt by walking rootDir parents to the top, with <RRRR>, <RR>, <MM> and <DD> tokens in
 * names filled from a date, and used space is summed over a directory and all its descendants,
 * either from stored file sizes or by walking the folder on disk.
 */
package com.valdador.pwfl.archive;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.exception.DeviceNotExistOnDiskException;
import com.valdador.pwfl.archive.exception.DeviceNotFoundException;
import com.valdador.pwfl.archive.exception.NotEnoughSpaceOnDeviceException;
import com.valdador.pwfl.archive.exception.RemovingDeviceWithDirException;
import com.valdador.pwfl.archive.exception.RemovingDirWithDocClassException;
import com.valdador.pwfl.archive.exception.RemovingRootDirectoryException;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("archiveService")
@Provides(ArchiveStorageService.class)
public class ArchiveStorageServiceImpl implements ArchiveStorageService {

    private static final Logger log = LoggerFactory.getLogger(ArchiveStorageServiceImpl.class);

    @Autowired
    private DirectoryDao dirDao;
    @Autowired
    private DeviceDao devDao;
    /**
     * Runs criteria with projections and returns raw sums and grouped rows rather than entities.
     */
    @Autowired
    private QueryExecutor qe;
    @Autowired
    private DocumentClassDao docClassDao;

    /**
     * Requires a device name and rewrites the device path in place to its normalized form, which
     * must already exist on disk.
     */
    private void validateDev(Device dev) throws DeviceNotExistOnDiskException {
        if(StringUtils.isEmpty(dev.getDeviceName())) {
            throw new IllegalArgumentException("Urządzenie musi posiadać nazwę");
        }
        // A separator is appended before normalizing, so the stored path ends with one and
        // directory names can be added straight after it; for example /arch becomes /arch/.
        String path = FilenameUtils.normalize(dev.getDevicePath() + File.separator);
        log.debug("Konwertuje ścieżkę do postaci: " + path);
        dev.setDevicePath(path);
//        Sprawdza czy urządzenie istnieje na dysku
        File devDir = new File(dev.getDevicePath());
        if(!devDir.exists()) {
            throw new DeviceNotExistOnDiskException("Ścieżka: "+ devDir.getPath()+" nie istnieje.");
        }
    }

    @Transactional
    public void createDevice(Device dev) throws DeviceNotExistOnDiskException {
        // Free space starts at the full size, so a new device has nothing allocated; the device is
        // saved only if validateDev passes, and it is saved with the rewritten path.
        dev.setDeviceFreeSpace(dev.getDeviceSize());

        validateDev(dev);
        devDao.save(dev);
    }

    /**
     * Checks the required fields and swaps a device given only by name for the stored one. It then
     * rejects the directory if the device's free space is smaller than the directory size.
     */
    @Transactional
    private void validateDir(Directory dir) throws DeviceNotFoundException, NotEnoughSpaceOnDeviceException {
        if(StringUtils.isEmpty(dir.getDirectoryName())) {
            throw new IllegalArgumentException("Katalog musi posiadać nazwę");
        }
        if(dir.getDirectorySize() == null) {
            throw new IllegalArgumentException("Katalog musi posiadać rozmiar");
        }
        if(dir.getDirectoryThreshold() == null) {
            throw new IllegalArgumentException("Katalog musi posiadać próg przepełnienia");
        }
        if(dir.getDevice() == null) {
            throw new IllegalArgumentException("Katalog musi posiadać zdefiniowane urządzenie");
        }
        if(dir.getDevice().getId() == null && StringUtils.isEmpty(dir.getDevice().getDeviceName())) {
            throw new IllegalArgumentException("Urządzenie nie ma zdefiniowanego id, oraz nazwy");
        }
//        Jeśli nie jest zdefiniowane id urządzenia, lecz jest jego nazwa
//          pobierz urządzenie o podanej nazwie
        if(dir.getDevice().getId() == null) {
            String devName = dir.getDevice().getDeviceName();
            Device dev = getDevice(devName);
            if(dev == null) {
                throw new DeviceNotFoundException("Nie znaleziono urządzenia o nazwie: " + devName);
            }
            dir.setDevice(dev);
        }
//        Sprawdza czy na urządzeniu jest wystarczajaco domyślnej przestrzeni aby utworzyć katalog na nim
        Device dev = dir.getDevice();
        // A size equal to the free space is accepted: with 500 free, a size of 500 passes and a
        // size of 600 throws.
        if(dev.getDeviceFreeSpace() < dir.getDirectorySize()) {
            throw new NotEnoughSpaceOnDeviceException("Brak dostępnej przestrzeni. " +
                    "Dostępna przestrzeń na urządzeniu: "+ dev.getDeviceName() +" to " +
                     dev.getDeviceFreeSpace() +". "+
                    "Rozmiar katalogu to "+ dir.getDirectorySize());
        }
    }

    @Transactional
    public Device getDevice(String name, String... joins) {
        return devDao.getByField("deviceName", name, joins);
    }

    /**
     * Creates the directory's folder and any missing ancestors one level at a time under the
     * device path, skipping levels that already exist. It stops at the first mkdir failure and
     * returns false, and levels created before that failure stay on disk.
     */
    private boolean createDirectoryOnDisk(Directory dir) {
        List<String> paths = getPathsToCreate(dir);
        boolean createSuccess = true;
        // The device is read from the database by id, so its stored path is the base of every
        // folder.
        Device dev = devDao.get(dir.getDevice().getId());
        String dirPath = dev.getDevicePath();
        for(String path: paths) {
            dirPath += File.separator + path;
            File fDir = new File(dirPath);
//            Jeśli katalog nie istnieje to go utwórz
            if(!fDir.exists()) {
                if(!fDir.mkdir()) {
                    createSuccess = false;
                    break;
                }
            }
        }
        return createSuccess;
    }

    /**
     * Gathers folder names from dir upward through rootDir and then reverses them, so a directory
     * B under A gives [A, B]; date tokens are filled from the current date.
     */
    private List<String> getPathsToCreate(Directory dir) {
        List<String> splitPath = new ArrayList<>();
        splitPath.add(generateDirectoryName(dir.getDirectoryName()));
        Directory parentDir = dir.getRootDir();
//            Jesli katalog tematyczny posiada zdefiniowany rootDir, to się zaciąga i na jego podstawie buduje ścieżkę
        if(parentDir != null) {
            // The parent is loaded from the database so the chain can be followed through its
            // rootDir links.
            parentDir = dirDao.get(parentDir.getId());
        }
        while(parentDir != null) {
            splitPath.add(generateDirectoryName(parentDir.getDirectoryName()));
            parentDir = parentDir.getRootDir();
        }
        Collections.reverse(splitPath);
        return splitPath;
    }

    /**
     * Validation runs first, so nothing is written for bad input, and the folders are created
     * next. Only when they exist is the device debited and the directory attached and saved
     * through the device update; a device with 1000 free that gains a directory of size 200 is
     * left with 800.
     */
    @Transactional
    public void createDirectory(Directory dir) throws DeviceNotFoundException, NotEnoughSpaceOnDeviceException {
        // A new directory starts with its whole size free.
        dir.setDirectoryFreeSpace(dir.getDirectorySize());
        validateDir(dir);
//            Create directories on disk
        boolean createSuccess = createDirectoryOnDisk(dir);
//            If create directory success then save to database
        if(createSuccess) {
            log.debug("zapis");
            // The device is read again so the deduction applies to its stored free space.
            Device dev = devDao.get(dir.getDevice().getId());
            dev.setDeviceFreeSpace(dev.getDeviceFreeSpace() - dir.getDirectorySize());
            dev.addDirectory(dir);
            devDao.update(dev);
        } else {
            throw new ServiceException("Nie udało się utworzyć katalogu na dysku");
        }
    }

    @Override
    @Transactional
    public String getDirectoryPath(Directory dir) {
        return resolveDirectoryPath(dir, null);
    }

    @Override
    @Transactional
    public String resolveDirectoryPath(Directory dir, WfFile wfFile) {
        Device dev = devDao.get(dir.getDevice().getId());
        String devicePath = dev.getDevicePath();

        String dirPath = appendDirectoryToPath(dir.getDirectoryName(), wfFile, null);
        Directory parentDir = dir.getRootDir();
        if(parentDir != null) {
            parentDir = dirDao.get(parentDir.getId());
        }
        while(parentDir != null) {
            dirPath = appendDirectoryToPath(parentDir.getDirectoryName(), wfFile, dirPath);
            parentDir = parentDir.getRootDir();
        }
        String fullPath = devicePath + dirPath;
        log.debug("Resolved path for directory {} is [{}]", dir.getDirectoryName(), fullPath);
        return fullPath;
    }

    /**
     * Expands the tokens in dirName and, if currentPath is not blank, appends it after a
     * separator, so the new name becomes the leading part; a null or blank currentPath returns
     * just the name.
     */
    private String appendDirectoryToPath(String dirName, WfFile wfFile, String currentPath) {
        String path = "";
        if(wfFile == null) {
            path = generateDirectoryName(dirName);
        } else {
            Calendar calDate = Calendar.getInstance();
            calDate.setTime(wfFile.getFileDate());
            path = generateDirectoryNameForDate(dirName, calDate);
        }
        if(StringUtils.isNotBlank(currentPath)) {
            path += File.separator + currentPath;
        }
        return path;
    }

    private String generateDirectoryName(String dirName) {
        return generateDirectoryNameForDate(dirName, Calendar.getInstance());
    }

//    Zamienia znaczniki <RRRR>, <RR>, <MM>, <DD> w nazwie na części podanej daty
    private String generateDirectoryNameForDate(String dirName, Calendar date) {
        if(dirName.contains("<RRRR>")) {
            String sDate = String.valueOf(date.get(Calendar.YEAR));
            dirName = dirName.replaceAll("(<RRRR>)", sDate);
            log.info("dirName:" + dirName);
        }

        if(dirName.contains("<RR>")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yy");
            String sDate = sdf.format(date.getTime());
            dirName = dirName.replaceAll("(<RR>)", sDate);
            log.info("dirName: " + dirName);
        }

        if(dirName.contains("<MM>")) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM");
            String sDate = sdf.format(date.getTime());
            dirName = dirName.replaceAll("(<MM>)", sDate);
            log.info("dirName:" + dirName);
        }

        if(dirName.contains("<DD>")) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd");
            String sDate = sdf.format(date.getTime());
            dirName = dirName.replaceAll("(<DD>)", sDate);
            log.info("dirName:" + dirName);
        }

        return dirName;
    }

    @Transactional
    public void deleteDevice(String devName) throws RemovingDeviceWithDirException {
        Device dev = devDao.getByField("deviceName", devName);
        Set<Directory> dirs = dev.getDirectories();
        if(!dirs.isEmpty()) {
            throw new RemovingDeviceWithDirException("Nie można usunąć urządzenia jeżeli są do niego przypisane " +
                    "katalogi");
        }
        devDao.delete(dev);
    }

    @Transactional
    public void forceDeleteDeviceByName(String devName) {
        DetachedCriteria dc = DetachedCriteria.forClass(Device.class);
        dc.add(Restrictions.eq("deviceName", devName));
        List<Device> devs = devDao.findByCriteria(dc);
        for(Device dev: devs) {
            Set<Directory> dirs = dev.getDirectories();
            for(Directory dir: dirs) {
//                usuń fizycznie katalog
                deleteDirectoryFromDisk(dir);
//                usuń klasy dokumentów
                Set<DocumentClass> dcs = dir.getDocClasses();
                for(DocumentClass doc: dcs) {
                    docClassDao.deleteDocClassTable(doc.getId());
                }
            }
            devDao.delete(dev);
        }
    }

    /**
     * Deletes the folder tree at the path resolved for the current date. A missing folder is only
     * logged, and an IOException is logged as a warning and not rethrown, so callers go on to
     * remove database records.
     */
    private void deleteDirectoryFromDisk(Directory dir) {
        String path = getDirectoryPath(dir);
        File fDir = new File(path);
        if(fDir.exists()) {
            log.debug("Usuwam katalog: " + fDir.getAbsolutePath());
            try {
                FileUtils.deleteDirectory(fDir);
            } catch (IOException e) {
                log.warn(e.getMessage(), e);
            }
        }else {
            log.debug("Katalog: " + fDir.getAbsolutePath() + " nie istnieje");
        }
    }

    @Transactional
    public void deleteDirectory(String dirName) throws RemovingRootDirectoryException, RemovingDirWithDocClassException {
        Directory dir = dirDao.getByField("directoryName", dirName);
        if(isRootDirectory(dir)) {
            throw new RemovingRootDirectoryException("Nie można usunąć katalogu będącego katalogiem " +
                    "nadrzędnym");
        }
        if(!dir.getDocClasses().isEmpty()) {
            throw new RemovingDirWithDocClassException("Nie można usunąć katalogu do którego są przypisane " +
                    "klasy dokumentów");
        }
//        usuń fizycznie katalog
        deleteDirectoryFromDisk(dir);
//          usuń z bazy danych
        Device dev = devDao.get(dir.getDevice().getId());
        dev.setDeviceFreeSpace(dev.getDeviceFreeSpace() + dir.getDirectorySize());
        devDao.update(dev);
        dirDao.delete(dir);
    }

    @Transactional
    public boolean isRootDirectory(Directory dir) {
        if(getChildDirectories(dir).isEmpty()) return false;
        return true;
    }

    @Transactional
    public List<Directory> getChildDirectories(Directory dir) {
        DetachedCriteria dc = DetachedCriteria.forClass(Directory.class);
        dc.add(Restrictions.eq("rootDir.id", dir.getId()));
        return dirDao.findByCriteria(dc);
    }

    @Override
    @Transactional
    public Directory getDirectory(String name, String... joins) {
        return dirDao.getByField("directoryName", name, joins);
    }

    @Transactional
    public List<Device> getAllDevices(String... joins) {
        return devDao.getAll(joins);
    }

    @Transactional
    public Device getDeviceById(Long deviceId, String... joins) {
        return devDao.get(deviceId, joins);
    }

    @Transactional
    public List<Directory> getAllDirectories(String... joins) {
        return dirDao.getAll(joins);
    }

    @Transactional
    public void updateDevice(Device dev) {
        devDao.update(dev);
    }

    @Transactional
    public void updateDirectory(Directory dir) {
        dirDao.update(dir);
    }

    @Transactional
    public List<Directory> findDirectoriesByCriteria(DetachedCriteria dc) {
        return dirDao.findByCriteria(dc);
    }

    @Transactional
    public Directory getDirectory(Long dirId, String... joins) {
        return dirDao.get(dirId, joins);
    }

    @Transactional
    public List<Directory> getSubDirectories(Long dirId, String... joins) {
        DetachedCriteria dc = DetachedCriteria.forClass(Directory.class);
        dc.add(Restrictions.eq("rootDir.id", dirId));
        return dirDao.findByCriteria(dc);
    }

    @Transactional
    public void deleteDirectory(Long dirId) {
        dirDao.delete(dirDao.get(dirId));
    }

    @Transactional
    public Device getDeviceForDocumentClass(Long dcId, String... joins) {
        DocumentClass dc = docClassDao.get(dcId, new String[] { "directory", "directory.device" });
        return devDao.get(dc.getDirectory().getDevice().getId(), joins);
    }

    @Transactional
    public Long getDirectoryUsedSpaceFromDB(Directory dir) {
        return getDirectoryUsedSpaceFromDB(dir.getId());
    }

    @Transactional
    private Long getDirectoryUsedSpaceFromDB(Long dirId) {
        Long size = getDirectoryUsedSpace(dirId);

        List<Directory> subDirs = getSubDirectories(dirId);

        if (subDirs == null) {
            return size;
        }

        for (Directory subDir : subDirs) {
            size += getDirectoryUsedSpaceFromDB(subDir.getId());
        }
        return size;
    }

    @Transactional
    private Long getDirectoryUsedSpace(Long dirId) {
        DetachedCriteria dc = DetachedCriteria.forClass(Directory.class);
        dc.add(Restrictions.eq("id", dirId));

        dc.createAlias("docClasses", "docClasses", JoinType.LEFT_OUTER_JOIN);
        dc.createAlias("docClasses.files", "files", JoinType.LEFT_OUTER_JOIN);
        dc.setProjection(Projections.sum("files.size"));

        Object result = qe.findOne(dc);

        Long size = new Long(0);
        if(result != null) {
            size = new Long(result.toString());
        }
        return size;
    }

    @Transactional
    public Long getDirectoryFreeSpaceFromDB(Directory dir) {
        Long usedSpace = getDirectoryUsedSpaceFromDB(dir);
        Long freeSpace = dir.getDirectorySize() - (usedSpace / 1024 / 1024);

        return freeSpace;
    }

    @Transactional
    public Long getDirectoryUsedSpaceOnDisc(Directory dir) {
        File file = new File(getDirectoryPath(dir));
        return size(file);
    }

    @Transactional
    public Long getDirectoryFreeSpaceOnDisc(Directory dir) {
        Long usedSpace = getDirectoryUsedSpaceOnDisc(dir);
        return dir.getDirectorySize() - (usedSpace / 1024 / 1024);
    }

    /**
     * A plain file gives its length and a folder gives the recursive sum over its entries.
     * listFiles returns null for a missing or unreadable path, which then counts as 0.
     */
    private Long size(File file) {
        if(file.isFile()) {
            return file.length();
        }

        File[] files = file.listFiles();
        long size = 0;
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                size += size(files[i]);
            }
        }

        return new Long(size);
    }

    @Transactional
    public Map<Long,Long> getAllDirectoriesFreeSpaceFromDB() {
        Map<Long, Long> directoriesFreeSpace = new HashMap<>();
        List<Directory> allDirectories = getAllDirectories();

        Map<Long, Long> allDirsFilesSize = getAllDirectoriesFilesSize();

        for(Directory dir: allDirectories) {
            Long usedSpace = getDirectoryUsedSpace(dir, allDirectories, allDirsFilesSize);
            Long freeSpace = dir.getDirectorySize() - (usedSpace / 1024 / 1024);
            directoriesFreeSpace.putIfAbsent(dir.getId(), freeSpace);
        }
        return directoriesFreeSpace;
    }

    /**
     * Groups the joined rows by directory id and sums file sizes, giving one row per directory.
     * Because of the outer joins, a directory without files still appears, and its null sum is
     * stored as 0.
     */
    private Map<Long, Long> getAllDirectoriesFilesSize() {
        Map<Long, Long> dirsFilesSize = new HashMap<>();
        DetachedCriteria dc = DetachedCriteria.forClass(Directory.class);
        dc.createAlias("docClasses", "docClasses", JoinType.LEFT_OUTER_JOIN);
        dc.createAlias("docClasses.files", "files", JoinType.LEFT_OUTER_JOIN);
        ProjectionList proj = Projections.projectionList();
        proj.add(Projections.groupProperty("id"));
        proj.add(Projections.sum("files.size"));

        dc.setProjection(Projections.alias(proj, "files_size"));

        List<Object[]> result = qe.findByCriteria(dc);

        for (Object[] row : result) {
            // Row items follow the projection order: the directory id first, then the summed size.
            Long dirId = (Long) row[0];
            Long dirSize = 0L;
            if(row[1] != null)
            {
                dirSize = (Long) row[1];
            }

            dirsFilesSize.putIfAbsent(dirId, dirSize);
        }
        return dirsFilesSize;
    }

    /**
     * A directory's own total comes from the precomputed map. Its children are found by scanning
     * the whole list for entries whose rootDir id matches, and each child's subtree total is added
     * recursively.
     */
    private Long getDirectoryUsedSpace(Directory dir, List<Directory> allDirs, Map<Long, Long> allDirsFilesSize) {
        Long size = allDirsFilesSize.get(dir.getId());
        List<Directory> subDirs = allDirs.stream()
                .filter(d->d.getRootDir() != null)
                .filter(d -> d.getRootDir().getId().equals(dir.getId()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(subDirs)) {
            for (Directory subDir : subDirs) {
                size += getDirectoryUsedSpace(subDir, allDirs, allDirsFilesSize);
            }
        }
        return size;
    }
}
