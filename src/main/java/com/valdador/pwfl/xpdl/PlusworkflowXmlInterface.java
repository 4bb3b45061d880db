/*
 * Keeps workflow XPDL packages available to the Shark engine without holding every parsed tree in
 * memory. A multimap from package id to version details is the registry of what counts as open.
 * Parsed Package objects live in an hour-expiring cache whose loader first tries a day-expiring
 * cache of compressed XPDL bytes and then falls back to a database query. synchronizePackages
 * compares the repository's id/version list with that registry, opening new versions through
 * openPackage and closing vanished ones through closePackageVersion. A separate id-to-file-name
 * map is rebuilt on demand by scanning the XPDL repository directory. Most public methods lock the
 * instance, while the file-name scan locks the map itself.
 */
package com.valdador.pwfl.xpdl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;
import com.lutris.appserver.server.sql.DBTransaction;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.XpdlPackageUtils;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.xpdl.packages.ByteCompressor;
import com.valdador.pwfl.xpdl.packages.PackageDetails;
import com.valdador.pwfl.xpdl.packages.PackageDetailsKey;
import com.valdador.pwfl.xpdl.packages.ProcessDetails;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryException;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryPersistenceManager;
import org.enhydra.shark.repositorypersistence.DODSRepositoryTransaction;
import org.enhydra.shark.repositorypersistence.data.XPDLDO;
import org.enhydra.shark.repositorypersistence.data.XPDLQuery;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.XMLInterfaceForJDK13;
import org.enhydra.shark.xpdl.XMLUtil;
import org.enhydra.shark.xpdl.elements.ExternalPackage;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package objects handed out from the caches are marked read-only and carry the stored version as
 * their internal version.
 */
public class PlusworkflowXmlInterface extends XMLInterfaceForJDK13 {

    private final static Logger log = LoggerFactory.getLogger(PlusworkflowXmlInterface.class);
    /**
     * Compressed raw XPDL bytes per id and version, kept a day after last access; because it
     * outlives packageCache, an evicted Package can be reparsed without another database query.
     */
    private Cache<PackageDetailsKey, byte[]> compressedXpdlsCache;

    /**
     * Registry of opened versions per package id; LinkedHashMultimap keeps insertion order and
     * ignores a repeated entry for the same id and details. A key being present here is what
     * isPackageOpened and the version lookups treat as open.
     */
    private SetMultimap<String, PackageDetails> loadedPackages;
    /**
     * Package id to XPDL file name in the repository directory; only ids already present in
     * loadedPackages are ever mapped.
     */
    private ConcurrentHashMap<String, String> fileNames;
    /**
     * Process summaries per opened version; a plain HashMap written by openPackage and the close
     * methods, and returned live by getAllProcessDefinitions.
     */
    private Map<PackageDetailsKey, List<ProcessDetails>> allProcessDefinitions;
    /**
     * Parsed packages per id and version, evicted an hour after last access and rebuilt by the
     * loader defined in initPackageCache.
     */
    private LoadingCache<PackageDetailsKey, Package> packageCache;

    public PlusworkflowXmlInterface() {
        super();
        // Runs before compressedXpdlsCache is assigned, which is fine because the loader reads
        // that field only when a load actually happens.
        this.initPackageCache();
        this.compressedXpdlsCache = CacheBuilder.newBuilder()
                .expireAfterAccess(1, TimeUnit.DAYS)
                .build();
        this.loadedPackages = LinkedHashMultimap.create();
        this.fileNames = new ConcurrentHashMap<>();
        this.allProcessDefinitions = new HashMap<>();
    }

    private void initPackageCache() {
        packageCache = CacheBuilder
            .newBuilder()
            .expireAfterAccess(1, TimeUnit.HOURS)
            .build(new CacheLoader<PackageDetailsKey, Package>() {
                @Override
                public Package load(PackageDetailsKey detailsKey) {
                    // For example, after the hourly eviction of a package, the compressed copy is
                    // still present, so the package is only uncompressed and reparsed; only when
                    // both caches miss is the database queried, and its bytes are then stored
                    // compressed.
                    byte[] compressedData = compressedXpdlsCache.getIfPresent(detailsKey);
                    byte[] xpdlContent;
                    if (compressedData == null) {
                        log.debug("Loading package from database " + detailsKey);
                        xpdlContent = loadPackage(detailsKey);
                        compressedXpdlsCache.put(detailsKey, ByteCompressor.compress(xpdlContent));
                    } else {
                        log.debug("Uncompressing package " + detailsKey);
                        xpdlContent = ByteCompressor.uncompress(compressedData);
                    }
                    String xpdl = new String(xpdlContent, StandardCharsets.UTF_8);
                    Package packageObj = XpdlPackageUtils.parseXpdlToPackage(xpdl);
                    // These three steps match those in parsePackages, so packages cached by either
                    // path behave the same; keep the two in step.
                    packageObj.setInternalVersion(detailsKey.getPackageVersion());
                    packageObj.setReadOnly(true);
                    packageObj.initCaches();

                    return packageObj;
                }
            }
        );
    }

    /**
     * Returns Guava's live view of the multimap, an empty set for an unknown id; the method does
     * not take the instance lock.
     */
    public Set<PackageDetails> getLoadedPackages(String packageId) {
        return loadedPackages.get(packageId);
    }

    @SneakyThrows
    private byte[] loadPackage(PackageDetailsKey detailsKey) {
        Connection connection = null;
        try {
            connection = DataSourceFactory.getDataSource().getConnection();
            return loadPackage(detailsKey, connection);
        } finally {
            if(connection != null && !connection.isClosed()) {
                connection.close();
            }
        }
    }

    @SneakyThrows
    private byte[] loadPackage(PackageDetailsKey detailsKey, Connection connection) {
        // The join column's name comes from NativeDatabase because it differs per database; the
        // key's id and version are bound as parameters.
        String xpdlQuery = "SELECT xpdldata.xpdlcontent FROM xpdls, xpdldata WHERE xpdls.xpdlid = ? AND xpdls.xpdlversion = ? AND xpdls."
                + NativeDatabase.getSharkObjectIdColumnName() + " = xpdldata.xpdl" ;
        try (PreparedStatement statement = connection.prepareStatement(xpdlQuery)) {
            statement.setString(1, detailsKey.getPackageId());
            statement.setString(2, detailsKey.getPackageVersion());
            try (ResultSet result = statement.executeQuery()) {
                // Only the first matching row is read; a missing version raises a RuntimeException
                // rather than returning null.
                if (result.next()) {
                    return result.getBytes(1);
                } else {
                    throw new RuntimeException("Package " + detailsKey.getPackageId() + ", version " + detailsKey.getPackageVersion() + " doesn't exist in database");
                }
            }
        }
    }

    @SneakyThrows
    private synchronized List<Package> loadPackages(Collection<PackageDetails> packageDetailsList) {
        List<PackageDetails> packagesToLoad = new LinkedList<>();
        List<Package> alreadyLoadedPackages = packageDetailsList.stream()
            .map(details -> {
                Package packageObj = packageCache.getIfPresent(details);
                if (packageObj == null)
                    packagesToLoad.add(details);
                return packageObj;
            })
            .filter(packageObj -> packageObj != null)
            .collect(Collectors.toCollection(LinkedList::new));

        if (!packagesToLoad.isEmpty()) {
            Connection connection = DataSourceFactory.getDataSource().getConnection();
            try {
                log.debug("Loading {} packages from database", packagesToLoad.size());
                // Collectors.toMap throws on a duplicate key, so the input must not repeat a
                // version.
                Map<PackageDetails, byte[]> packagesMap = packagesToLoad.stream()
                    .map(details -> {
                        byte[] content = loadPackage(details, connection);
                        return new AbstractMap.SimpleEntry<>(details, content);
                    })
                    .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()));
                log.debug("Parsing {} XPDL packages", packagesToLoad.size());

                alreadyLoadedPackages.addAll(parsePackages(packagesMap));
            } finally {
                // Closed in finally so a failed read or parse still returns the connection.
                if(connection != null && !connection.isClosed()) {
                    connection.close();
                }
            }
        }
        return alreadyLoadedPackages;
    }

    /**
     * Parses each UTF-8 XPDL and puts the result into packageCache, so later getPackage calls for
     * those versions are cache hits.
     */
    public List<Package> parsePackages(Map<PackageDetails, byte[]> packagesMap) {
        return packagesMap.entrySet().stream()
                .map(entry -> {
                    PackageDetails details = entry.getKey();
                    byte[] content = entry.getValue();
                    String xpdl = new String(content, StandardCharsets.UTF_8);
                    Package packageObj = XpdlPackageUtils.parseXpdlToPackage(xpdl);
                    packageObj.setInternalVersion(details.getPackageVersion());
                    packageObj.setReadOnly(true);
                    packageObj.initCaches();

                    packageCache.put(details, packageObj);
                    return packageObj;
                })
                .collect(Collectors.toList());
    }

    /**
     * Clears the registry, process summaries and both caches; fileNames is left untouched.
     */
    public synchronized void closeAllPackages() {
        loadedPackages.clear();
        allProcessDefinitions.clear();
        packageCache.invalidateAll();
        compressedXpdlsCache.invalidateAll();
    }

    /**
     * Zamyka i zwraca konkretny pakiet na podstawie id oraz wersji.
     * @param packageId Identyfikator pakietu
     * @param packageVersion Wersja pakietu
     * @return Pakiet albo null, jeśli taki nie jest załadowany
     */

    public synchronized Package closePackageVersion(String packageId, String packageVersion) {
        log.debug("Closing package: id {}, version {}", packageId, packageVersion);
        PackageDetailsKey detailsKey = new PackageDetailsKey(packageId, packageVersion);
        Package packageObj = null;
        // The registry holds PackageDetails while this is a plain key, so the lookup relies on a
        // key equalling the details of the same id and version.
        if (loadedPackages.containsEntry(packageId, detailsKey)) {
            // Fetched before the caches are invalidated so it can still come from them; with a
            // concrete version, getPackage does not consult the registry and may read the
            // database.
            packageObj = getPackage(detailsKey);
            loadedPackages.remove(packageId, detailsKey);
            allProcessDefinitions.remove(detailsKey);
            packageCache.invalidate(detailsKey);
            compressedXpdlsCache.invalidate(detailsKey);
        }
        return packageObj;
    }

    /**
     * Zamyka i zwraca listę pakietów załadowanych w ramach danego id pakietu.
     * @param packageId Identyfikator pakietu
     * @return Lista załadowanych pakietów
     */

    public synchronized List<Package> closePackages(String packageId) {
        if (!isPackageOpened(packageId))
            return new ArrayList<>();

        // Copied into a list first because get returns a live view, and removing entries while
        // streaming that view would modify the collection being iterated.
        List<PackageDetails> detailsToRemove = loadedPackages.get(packageId).stream()
            .filter(details -> details.getPackageId().equals(packageId))
            .collect(Collectors.toList());

        // Every version of the id is loaded, possibly from the database, so the closed packages
        // can be returned to the caller.
        List<Package> packagesList = loadPackages(detailsToRemove).stream()
            .filter(packageObj -> packageObj != null)
            .collect(Collectors.toList());

        detailsToRemove.forEach(details -> allProcessDefinitions.remove(details));
        detailsToRemove.forEach(details -> loadedPackages.remove(packageId, details));
        packageCache.invalidateAll(detailsToRemove);
        compressedXpdlsCache.invalidateAll(detailsToRemove);

        return packagesList;
    }

	/**
	 * Pobiera ścieżkę (bezwzględną) wskazującą na plik pakietu (w katalogu repozytorium)
	 * @param packageObj pakiet
	 * @return ścieżka (bezwzględna) do pliku pakietu
	 */	
    public synchronized String getAbsoluteFilePath(Package packageObj) {
    	// Goes through getPackageFileName, which may rescan the directory; an id still unmapped
    	// after that gives an empty string.
    	String fileName = getPackageFileName(packageObj.getId());
    	if (fileName == null) {
            return "";
    	}

    	return XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH + File.separator + fileName + ".xpdl";
    }
	
	/**
	 * Pobiera listę wszystkich nazw plików pakietów z repozytorium (XPDL_REPOSITORY)
	 */
    public synchronized Collection<String> getAllPackageFilenames() {
        // A live view of the map's values, not a copy.
        return fileNames.values();
    }

    public synchronized Collection<String> getAllPackageIds() {
        // A live view of the registry's keys, not a copy.
        return loadedPackages.keySet();
    }

	/**
	 * Pobiera listę wszystkich pakietów, które są załadowane w ramach tej instancji aplikacji
	 */
    public synchronized Collection<Package> getAllPackages() {
        if (!loadedPackages.isEmpty()) {
            log.debug("Loading all packages");
            // Loads every opened version of every id, not only the latest ones.
            return loadPackages(loadedPackages.values());
        } else {
            return new LinkedList<>();
        }
    }

    /**
     * Versions come back as strings in registration order; this method does not take the instance
     * lock.
     */
    public Collection<String> getAllPackageVersions(String packageId) {
	    if (!isPackageOpened(packageId))
	        return new ArrayList<>();

        return loadedPackages.get(packageId).stream()
                .filter(details -> details.getPackageId().equals(packageId))
                .map(PackageDetailsKey::getPackageVersion)
                .collect(Collectors.toList());
    }

    public String getPackageFileName(String packageId) {
        // Any miss, including an id with no file at all, triggers a full rescan of the directory.
        if (!fileNames.containsKey(packageId)) {
            this.resolveAndCachePackagesFileNames();
        }

        return fileNames.get(packageId);
    }

    public void resolveAndCachePackagesFileNames() {
        // Locks the map rather than the instance. Lookups through ConcurrentHashMap do not wait
        // for this lock, so during a scan they may see the map cleared or partly filled.
        synchronized (fileNames) {
            log.debug("Mapping loaded packages with theirs file names.");
            // Cleared first so that renamed or deleted files drop out of the mapping.
            fileNames.clear();
            File[] files = XpdlPackageManager.XPDL_REPOSITORY.listFiles((dir, name) ->
                    name.toLowerCase().endsWith(".xpdl"));

            log.debug("Found {} xpdl files: {}", files.length,
                    Arrays.stream(files)
                            .map(file -> file.getName())
                            .collect(Collectors.joining(", ")));

            for (File file : files) {
                // getIdFromFile comes from the superclass and reads the package id from the file;
                // files whose id is not opened are skipped.
                String packageId = getIdFromFile(file.getAbsolutePath());
                if (loadedPackages.containsKey(packageId)) {
                    cacheFileName(packageId, file.getName());
                }
            }
            log.debug("Resolved mappings: {}", StringUtils.join(fileNames));
        }
    }

    public void cacheFileName(String packageId, String fileName) {
        // put returns the previous name; because the map is cleared at the start of a scan, a
        // different previous name means two files declare the same id. For example, a.xpdl and
        // b.xpdl both with id P: the second put returns a.xpdl, which is not b.xpdl, so the
        // exception is thrown, and the map keeps b.xpdl.
        String oldFileName = fileNames.put(packageId, fileName);
        if (oldFileName != null && !oldFileName.equals(fileName)) {
            throw new RuntimeException("Katalog repozytorium: "
                    +  XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH
                    + " zawiera powtórzenia id pakietu. Katalog ten moze zawierać jedynie 1 plik o rozszerzeniu .xpdl z id=" + packageId);
        }
    }

	/**
	 * Pobiera pakiet na podstawie nazwy pliku pakietu
	 * @return pakiet albo null jeśli nie znaleziono
	 */
    public synchronized Package getPackageByFilename(String fileName) {
        // Reverse lookup by linear scan; the package returned is the latest opened version of the
        // matching id.
        Optional<Map.Entry<String, String>> packageIdEntry = fileNames.entrySet().stream()
                .filter(entry -> entry.getValue().equals(fileName)).findFirst();
        if (!packageIdEntry.isPresent())
            return null;


        return getPackageById(packageIdEntry.get().getKey());
    }

    /*
	 * Metody pobierające pakiet z uruchomionych sesji.
	 */
    
	/**
	 * Pobiera pakiet na podstawie id pakietu
	 * @return pakiet albo null jeśli nie znaleziono
	 */
    public synchronized Package getPackageById(String packageId) {
        // LAST_VERSION is a marker that resolvePackageVersion replaces with the highest numeric
        // version before the cache lookup.
        return getPackageByIdAndVersion(packageId, PackageDetails.LAST_VERSION);
    }
    
	/**
	 * Pobiera pakiet na podstawie id pakietu oraz wersji
	 * @return pakiet albo null jeśli nie znaleziono
	 */
    public synchronized Package getPackageByIdAndVersion(String packageId, String version) {
        if (isPackageOpened(packageId)) {
            return getPackage(new PackageDetailsKey(packageId, version));
        } else {
            log.warn("Package " + packageId + " is not loaded");
            return null;
        }
    }

    /**
     * resolvePackageVersion rewrites the key in place, so the cache is always keyed by a concrete
     * version. A checked loader failure is logged and yields null.
     */
    private synchronized Package getPackage(PackageDetailsKey detailsKey) {
        try {
            resolvePackageVersion(detailsKey);
            return packageCache.get(detailsKey);
        } catch (ExecutionException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    private void resolvePackageVersion(PackageDetailsKey detailsKey) {
        // Versions compare as integers, so "10" beats "2", which string order would not do. Every
        // version must parse as an int, and Collections.max throws on an empty set, which is why
        // public callers check isPackageOpened first.
        if (detailsKey.getPackageVersion().equals(PackageDetails.LAST_VERSION)) {
            Collection<String> versions = getAllPackageVersions(detailsKey.getPackageId());
            String latestVersion = Collections.max(versions, (version1, version2) -> {
                int version1Num = Integer.parseInt(version1);
                int version2Num = Integer.parseInt(version2);
                return Integer.compare(version1Num, version2Num);
            });
            detailsKey.setPackageVersion(latestVersion);
        }
    }

    /**
     * Sprawdza czy dany pakiet jest załadowany
     */
	public synchronized boolean isPackageOpened(String packageId) {
		return loadedPackages.containsKey(packageId);
    }

    /**
     * Registers one opened version, records its process summaries, and fills in external-package
     * id mappings the package lacks. A translation failure is only logged, so the version stays
     * registered.
     */
    private void openPackage(Package packageObj, XPDLDO xpdlDo) {
        log.debug("Opening package: id {}, version {}", packageObj.getId(), packageObj.getInternalVersion());

        // The versions already registered under this id are fetched before the put below adds the
        // new one.
        PackageDetails packageDetails = new PackageDetails(packageObj, xpdlDo.getXPDLUploadTime().toLocalDateTime(), loadedPackages.get(packageObj.getId()));
        loadedPackages.put(packageObj.getId(), packageDetails);
        allProcessDefinitions.put(packageDetails, getAllProcessDetails(packageObj));

        for (Object externalPackageObj : packageObj.getExternalPackages().toElements()) {
            String pathToExtPackage = ((ExternalPackage) externalPackageObj).getHref();
            String extPackageId = packageObj.getExternalPackageId(pathToExtPackage);
            if (extPackageId == null) {
                // The id is derived from the href by XMLUtil and stored on the package, so later
                // lookups find the mapping directly.
                extPackageId = XMLUtil.getExternalPackageId(pathToExtPackage);

                packageObj.addExternalPackageMapping(pathToExtPackage, extPackageId);
            }
        }

        try {
        	packageDetails.initTranslations(packageObj);
        } catch(Exception ex) {
        	log.error("Cannot resolve translations for package {}, version {}", packageDetails.getPackageId(), packageDetails.getPackageVersion(), ex);
        }
    }

    /**
     * @param isFileStream jesli true wtedy stream traktujemy jako plik XPDL
     */

    public Package openPackageFromStream(XPDLDO xpdlDo,boolean isFileStream) throws Exception {
        // Only a non-null package is registered in the instance's maps.
        Package packageObj = this.openPackageFromStream(xpdlDo.getXPDLDataDO().getXPDLClassContent(), isFileStream);
        if (packageObj != null) {
            openPackage(packageObj, xpdlDo);
        }
        return packageObj;
    }

    public Package openPackageFromStream(byte[] packageContent, boolean isFileStream) throws Exception {
        // True means the bytes are UTF-8 XPDL text parsed by parseDocument; false means they are a
        // serialized Package restored by XMLUtil.deserialize, which is the form
        // synchronizePackages reads.
        if (isFileStream) {
            String xpdl = new String(packageContent, StandardCharsets.UTF_8);
            return parseDocument(xpdl, false);
        } else {
            return (Package) XMLUtil.deserialize(packageContent);
        }
    }

    /**
     * Collects each process's id, the ids of the participants declared on that process, and its
     * variable count.
     */
    private List<ProcessDetails> getAllProcessDetails(Package pack) {
	    List<WorkflowProcess> processes = pack.getWorkflowProcesses().toElements();
	    return processes.stream()
                .map(process -> {
                    List<Participant> participants = process.getParticipants().toElements();
                    Set<String> participantIds = participants.stream().map(XMLCollectionElement::getId).collect(Collectors.toSet());
                    long variablesSize = process.getAllVariables().size();
                    return new ProcessDetails(process.getId(), participantIds, variablesSize);
                })
                .collect(Collectors.toList());
    }

    public void printDebug() {
        log.debug("loadedPackages: " + String.join(", ", loadedPackages.keySet()));
    }

    /**
     * Sprawdza czy lista ładowanych pakietów jest spójna i jeśli nie, dokonuje koniecznych aktualizacji.
     *
     * @return Informacja czy pojawiły się nowe pakiety do załadowania
     */
    
    @SneakyThrows
    public synchronized boolean synchronizePackages(RepositoryTransaction transaction) {
        try {
            List<PackageDetailsKey> packageDetailsKeys = getPackageDetails(transaction);

            List<PackageDetailsKey> highestVersions = filterHighestVersions(packageDetailsKeys);
            List<PackageDetailsKey> toAdd = filterToAddPackages(packageDetailsKeys);
            List<PackageDetailsKey> toRemove = filterToRemovePackages(packageDetailsKeys);
            
            log.debug("Loading {} packages", toAdd.size());
            for (PackageDetailsKey detailsKey : toAdd) {
                String packageId = detailsKey.getPackageId();
                String packageVersion = detailsKey.getPackageVersion();

                log.debug("Loading package: id {}, version {}", packageId, packageVersion);
                Package packageObject = restorePackage(transaction, packageId, packageVersion);
                // Only the newest version per id is placed in packageCache right away; older new
                // versions are reparsed on first access.
                if (highestVersions.contains(detailsKey)) {
                    log.debug("Caching package {}, version {}", packageId, packageVersion);
                    packageCache.put(new PackageDetailsKey(packageId, packageVersion), packageObject);
                }
            }

            log.debug("Removing {} packages", toRemove.size());
            toRemove.forEach(details -> {
                log.debug("Removing package: id {}, version {}", details.getPackageId(), details.getPackageVersion());
                closePackageVersion(details.getPackageId(), details.getPackageVersion());
            });

            return toAdd.size() > 0;
        } catch(Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        }
    }

    private Package restorePackage(RepositoryTransaction transaction, String packageId, String packageVersion) throws Exception {
        // Deserializing through this overload also registers the package via openPackage, before
        // initCaches runs.
        Package pack = openPackageFromStream(getXPDLDO(transaction, packageId, packageVersion), false);
        pack.initCaches();
        return pack;
    }

    private XPDLDO getXPDLDO(RepositoryTransaction transaction, String xpdlId, String xpdlVersion) throws Exception {
        // The cast requires a DODS-backed transaction; any other RepositoryTransaction throws
        // ClassCastException.
        DBTransaction dbt = ((DODSRepositoryTransaction) transaction)
                .getDODSTransaction();
        XPDLQuery query = new XPDLQuery(dbt);
        query.setQueryXPDLId(xpdlId);
        query.setQueryXPDLVersion(xpdlVersion);
        query.requireUniqueInstance();
        XPDLDO xpdlDO = query.getNextDO();
        // A missing row becomes a checked Exception, which synchronizePackages logs and rethrows.
        if (xpdlDO == null) {
            throw new Exception("There is no xpdl with Id=" + xpdlId
                    + ", and version " + xpdlVersion + " in the repository");
        }
        return xpdlDO;
    }

    /**
     * For each distinct id, picks the key with the greatest version parsed as a long. For example,
     * P:1, P:3 and Q:2 give P:3 and Q:2; get() cannot fail because every id came from the list.
     */
    private List<PackageDetailsKey> filterHighestVersions(List<PackageDetailsKey> packages) {
        List<String> packageIds = packages.stream().map(PackageDetailsKey::getPackageId).distinct().collect(Collectors.toList());
        return packageIds.stream()
                .map(packageId -> {
                    return packages.stream()
                                .filter(details -> details.getPackageId().equals(packageId))
                                .max(Comparator.comparingLong(details -> Long.parseLong(details.getPackageVersion())))
                                .get();
                })
                .collect(Collectors.toList());
    }

    /**
     * Asks the engine's repository manager for every stored id, then for each id's versions,
     * giving one key per stored version.
     */
    private List<PackageDetailsKey> getPackageDetails(RepositoryTransaction transaction) throws RepositoryException {
        RepositoryPersistenceManager repositoryManager = SharkEngineManager.getInstance().getRepositoryPersistenceManager();
        List<PackageDetailsKey> packageDetailsKeys = new LinkedList<>();
        for(String packageId : repositoryManager.getExistingXPDLIds(transaction)) {
            for (String packageVersion : repositoryManager.getXPDLVersions(transaction, packageId)) {
                packageDetailsKeys.add(new PackageDetailsKey(packageId, packageVersion));
            }
        }
        return packageDetailsKeys;
    }

    /**
     * Registered details with no equal key in the repository list; the check is a nested scan, so
     * the cost grows with registered times stored versions.
     */
    private List<PackageDetailsKey> filterToRemovePackages(List<PackageDetailsKey> packages) {
        return loadedPackages.values().stream()
                .filter(details -> !packages.stream()
                    .anyMatch(newDetails -> details.equals(newDetails)))
                .sorted()
                .collect(Collectors.toList());
    }

    private List<PackageDetailsKey> filterToAddPackages(List<PackageDetailsKey> packages) {
        // For an id not yet opened, get returns an empty set, so all of its versions count as new.
        return packages.stream()
                .filter(newDetails -> !loadedPackages.get(newDetails.getPackageId()).stream()
                    .anyMatch(newDetails::equals))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Drops both caches but keeps the registry, so opened packages stay listed and are reread from
     * the database on next access. This method does not take the instance lock.
     */
    public void invalidateCache() {
        log.debug("Invalidating package cache");
        packageCache.invalidateAll();
        log.debug("Invalidating compressed XPDL cache");
        compressedXpdlsCache.invalidateAll();
    }

    public Map<PackageDetailsKey, List<ProcessDetails>> getAllProcessDefinitions() {
        // The live internal map is returned, not a copy.
        return allProcessDefinitions;
    }

}
