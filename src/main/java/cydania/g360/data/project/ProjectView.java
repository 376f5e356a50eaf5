/*
 * Wraps a Project with derived data for display and map setup, loading it on demand from DAOs and
 * caching it in fields. Files, map services, vector tiles, the point count and the EPSG item are
 * each fetched once and reused; the lookups by id search these caches and need the loading call
 * first. The EPSG item's description is parsed for +spot, +geoidgrids and +nadgrids tokens to
 * produce grid file names and the projection string. getProjectBounds picks a map extent from the
 * stored bounds or a fallback coordinate.
 */
package cydania.g360.data.project;

import android.content.Context;

import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.task.ObjectAttribute;
import cydania.g360.data.value.Item;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.db.mbtiles.Project2Mbtiles;
import cydania.g360.db.mbtiles.VectorTile;
import cydania.g360.cydania.construction.BoundingBox;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.featureservices.MapService;
import cydania.g360.cydania.featureservices.Project2MapService;
import cydania.g360.cydania.helper.MapHelper;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.ParserHelper;
import cydania.g360.util.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ProjectView {

    private Project project;
    private BoundingBox projectBounds;

    private int projectObjectsCount = -1;
    /**
     * -1 marks a count not yet fetched; getProjectPointCount replaces it with the DAO result.
     */
    private int projectObjectPointsCount = -1;
    private Item epsg_code;
    private int projectMapServiceCount = -1;

    /**
     * Loaded once by getFiles and reused by getFilesToDownload and getDocsTotalSize.
     */
    private List<EntityBlob> files;


    public ProjectView(Project project, BoundingBox projectBounds) {
        this.project = project;
        this.projectBounds = projectBounds;
    }


    public List<EntityBlob> getFiles() {
        if (files == null) {
            // Loads blobs whose EntityGuid column holds the project id; any returned list, even an
            // empty one, is cached and not queried again.
            files = DaoFactory.getInstance().createEntityBlobDao().getByGuids(
                    "EntityGuid", EntityHelper.entityToList(project.getId()), null, "FileName");
        }
        return files;
    }

    public List<EntityBlob> getFilesToDownload(Context context) {
        List<EntityBlob> resultRouteSectionDocuments = new ArrayList<>();

        for (EntityBlob document : getFiles()) {
            // The status is refreshed for each blob before it is read; only blobs left with status
            // 0 are returned.
            FileDataHandler.checkFileStatus(document, context);
            if (document.getStatus() == 0) {
                resultRouteSectionDocuments.add(document);
            }
        }

        return resultRouteSectionDocuments;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * Tries in order: bounds that collapse to one point get a 100 m box round their centre; other
     * bounds get a 2000 m box round their centre if MapHelper returns a valid one; then a 100 m
     * box round the given coordinate; last the stored bounds, which may be null. Example: null
     * bounds and a given coordinate yield the 100 m coordinate box.
     */
    public BoundingBox getProjectBounds(Coordinate coordinate) {
        if(projectBounds != null && projectBounds.isSameCoordinates()) {
            //bounds collapse to a single point
            return MapHelper.setRadius(projectBounds.getCenterPoint(), 100.0);
        }

        if (projectBounds != null) {
            //get with 2000 m extra box
            BoundingBox box = MapHelper.setRadius(projectBounds.getCenterPoint(), 2000.0);
            if(box != null && box.isValidBox()) {
                return box;
            }
        }

        if (coordinate != null) {
            //create with 100m box from coordinate
            return MapHelper.setRadius(coordinate, 100.0);
        }

        return projectBounds;
    }

    public void setProjectBounds(BoundingBox projectBounds) {
        this.projectBounds = projectBounds;
    }

    public Coordinate getProjectCenterPoint() {
        return new Coordinate(project.getCenter_longitude(), project.getCenter_latitude());
    }

    public Item getEpsg_code() {
        // Looks up the item whose key matches the project's key, with single quotes doubled to
        // keep the SQL literal intact; the first match is cached, while a miss leaves the field
        // null so the query runs again on the next call.
        if ((epsg_code == null) && project.getEpsg_code_key() != null) {
            List<Item> tempIValues = DaoFactory.getInstance()
                    .createDynamicValueItemDao()
                    .get("key LIKE '" + project.getEpsg_code_key().replace("'", "''") + "'");
            if (tempIValues.size() > 0) {
                epsg_code = tempIValues.get(0);
            }
        }
        return epsg_code;
    }

    public boolean getSpotPrime() {
        return getEpsg_code() != null && getEpsg_code().getDescription() != null && getEpsg_code().getDescription().contains("+spot");
    }

    public String getSpotPrimeEPSG() {
        String spotPrimeString = null;
        if (getSpotPrime()) {
            String epsgDescr = getEpsg_code().getDescription();
            // Skips the five characters of +spot and one separator: a description ending in
            // "+spot=ABC" gives "ABC".
            spotPrimeString = epsgDescr.substring(epsgDescr.indexOf("+spot") + 6);
        }

        return spotPrimeString;
    }

    public String getEPSG_SpecialGeoidConfigString() {
        String gridString = "";
        if (getEpsg_code() != null && getEpsg_code().getDescription() != null && getEpsg_code().getDescription().toLowerCase().contains("+geoidgrids")) {
            // Keeps the whole token from +geoidgrids=@ through the .gtx extension, e.g.
            // "+geoidgrids=@g.gtx"; without such a token the result is an empty string.
            gridString = getEpsg_code().getDescription().substring(getEpsg_code().getDescription().indexOf("+geoidgrids=@"), getEpsg_code().getDescription().indexOf(".gtx") + 4);
        }

        return gridString;
    }

    public String getEPSG_SpecialNadConfigString() {
        String gridString = "";
        if (getEpsg_code() != null && getEpsg_code().getDescription() != null && getEpsg_code().getDescription().toLowerCase().contains("+nadgrids")) {
            // Same extraction for the +nadgrids=@ token ending in .gsb.
            gridString = getEpsg_code().getDescription().substring(getEpsg_code().getDescription().indexOf("+nadgrids=@"), getEpsg_code().getDescription().indexOf(".gsb") + 4);
        }

        return gridString;
    }

    public String getEpsg_CodeString() {
        // Joins the item value with the geoid and nad tokens, separated by spaces even when a
        // token is empty.
        return getEpsg_code() != null ? (getEpsg_code().getiValue() + " " + getEPSG_SpecialGeoidConfigString() + " " + getEPSG_SpecialNadConfigString()) : null;
    }

    public String getEpsg_CodeKey() {
        return getEpsg_code() != null ? getEpsg_code().getiKey() : null;
    }

    /**
     * Takes the name after +geoidgrids=@ (13 characters) and after +nadgrids=@ (11 characters)
     * from the combined code string and joins them with " & ", giving "g.gtx & n.gsb"; null when
     * neither is found or there is no EPSG item.
     */
    public String getGridFileName() {
        if (getEpsg_code() != null) {
            String filename = "";

            if (getEpsg_CodeString().contains("+geoidgrids")) {
                filename = getEpsg_CodeString().substring(getEpsg_CodeString().indexOf("+geoidgrids=@") + 13, getEpsg_CodeString().indexOf(".gtx") + 4);
            }

            if (getEpsg_CodeString().contains("+nadgrids")) {
                String tmpFileName = getEpsg_CodeString().substring(getEpsg_CodeString().indexOf("+nadgrids=@") + 11, getEpsg_CodeString().indexOf(".gsb") + 4);

                if (!filename.isEmpty()) {
                    filename += " & ";
                }

                filename += tmpFileName;
            }

            if (!filename.isEmpty()) {
                return filename;
            }
        }

        return null;
    }

    public String GetGeoidGridFileName() {
        if (getEPSG_SpecialGeoidConfigString() == null || getEPSG_SpecialGeoidConfigString() == "")
            return null;

        String epsgSpecialGeoidConfigString = getEPSG_SpecialGeoidConfigString();
        return epsgSpecialGeoidConfigString.substring(epsgSpecialGeoidConfigString.indexOf("+geoidgrids=@") + 13, epsgSpecialGeoidConfigString.indexOf(".gtx") + 4);
    }

    public String GetNadGridFileName() {
        if (getEPSG_SpecialNadConfigString() == null || getEPSG_SpecialNadConfigString() == "")
            return null;

        String epsgSpecialNadConfigString = getEPSG_SpecialNadConfigString();
        return epsgSpecialNadConfigString.substring(epsgSpecialNadConfigString.indexOf("+nadgrids=@") + 11, epsgSpecialNadConfigString.indexOf(".gsb") + 4);
    }

    public int getProjectObjectCount() {
        // Count stored on the project, unlike getDataLoaded, which counts through the GeoObject
        // DAO on every call without caching.
        return project.getObject_count();
    }

    public int getDataLoaded() {
        return DaoFactory.getInstance().createGeoObjectDao().countObjectsForProject(project.getId());
    }

    public int getProjectPointCount() {
        if (projectObjectPointsCount == -1) {
            projectObjectPointsCount = DaoFactory.getInstance().createGeoObjectDao().countPointsForProject(project.getId());
        }

        return projectObjectPointsCount;
    }

    public ProjectType getProjectType() {
        if (project.getPt_oid() != null) {
            // Resolved through ResourceDataHandler on each call; null when the project has no type
            // id.
            return ResourceDataHandler.getInstance().getProjectType(project.getPt_oid());
        }
        return null;
    }

    public int getDocsTotalSize() {
        int size = 0;
        for (EntityBlob file : getFiles()) {
            // Sums getFileSize over the cached files in an int.
            size += file.getFileSize();
        }
        return size;
    }

    public boolean shouldAddGeoid(Context context) {
        String generalGGACorrectionGeoid = "+proj=lcc +lat_1=51.16666723333333 +lat_2=49.8333339 +lat_0=90 +lon_0=4.367486666666666 +x_0=150000.013 +y_0=5400088.438 +ellps=intl +towgs84=-106.869,52.2978,-103.724,0.3366,-0.457,1.8422,-1.2747 +units=m +no_defs";
        boolean generalGGACorrection = PreferenceHelper.getBoolean(context, "GGA_GEOID_CORRECTION", true);
        // Correction is on by default. The code is loaded through getEpsg_code, so it is null only
        // when the project has no matching code, and then the result is true. The comparison ignores case and
        // surrounding whitespace.
        return generalGGACorrection && (getEpsg_code() == null || !getEpsg_code().getiValue().trim().toLowerCase().equals(generalGGACorrectionGeoid.toLowerCase()));
    }

    public boolean isKlic() {
        // True only when the project has a type and that type passes ProjectType.isKlic.
        return getProjectType() != null && getProjectType().isKlic();
    }


    public boolean isEisVoorzorgmaatregel() {
        // True only when the project has an EisVoorzorgmaatregel attribute whose value
        // ParserHelper reads as true.
        ObjectAttribute oa = getProject().getAttributeByName("EisVoorzorgmaatregel");
        return oa != null && ParserHelper.parseBoolean(oa.getValue());
    }

    private List<MapService> mapServices;
    private List<VectorTile> vectorTileList;

    /**
     * Loads through the link table: link rows give service ids, then those ids are fetched. An
     * empty list is stored before the try, so after a failure it stays cached and is not reloaded.
     */
    public List<MapService> getMapServices() {
        if (mapServices == null) {
            mapServices = new ArrayList<>();
            try {
                List<Project2MapService> projectMapServices = DaoFactory.getInstance()
                        .createProject2MapServiceDao().getAllByGuid("project_oid", project.getId());
                List<UUID> oids = new ArrayList<>();
                for (Project2MapService link : projectMapServices) {
                    oids.add(link.getMapServiceOid());
                }

                mapServices = DaoFactory.getInstance().createMapServiceDao().getByIds(oids);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        return mapServices;
    }

    /**
     * Searches only the cached list, so getMapServices must have run before.
     */
    public MapService getMapServiceById(UUID id) {
        for (MapService mapService : mapServices) {
            if (mapService.getOid().equals(id)) {
                return mapService;
            }
        }
        return null;
    }

    /**
     * Same two-step load as getMapServices, for vector tile sets through the Project2Mbtiles
     * links; a failure also leaves an empty cached list.
     */
    public List<VectorTile> getVectorTiles() {
        if (vectorTileList == null) {
            try {
                vectorTileList = new ArrayList<>();

                List<Project2Mbtiles> projectMapServices = DaoFactory.getInstance()
                        .createProject2MbtilesDao().getAllByGuid("project_oid", project.getId());
                List<UUID> oids = new ArrayList<>();
                for (Project2Mbtiles link : projectMapServices) {
                    oids.add(link.getMbtilesServiceOid());
                }

                vectorTileList = DaoFactory.getInstance().createMbtilesDao().getByIds(oids);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        return vectorTileList;
    }

    /**
     * Keeps only tiles whose file exists at the path each tile gives for this context; checked on
     * every call, not cached.
     */
    public List<VectorTile> getExistVectorTiles(Context context) {

        List<VectorTile> res = new ArrayList<>();
        for (VectorTile mbtiles : getVectorTiles()) {
            String path = mbtiles.getPath(context);
            File mbtilesFile = new File(path);
            if (mbtilesFile.exists()) {
                res.add(mbtiles);
            }
        }
        return res;
    }

    /**
     * Searches only the cached list, so getVectorTiles must have run before.
     */
    public VectorTile getVectorTileById(UUID id) {
        for (VectorTile mbtiles : vectorTileList) {
            if (mbtiles.getOid().equals(id)) {
                return mbtiles;
            }
        }
        return null;
    }

    public List<MapService> getVisibleWFSMapServices() {
        List<MapService> list = new ArrayList<>();
        for (MapService mapService : getMapServices()) {
            // Keeps services whose connection type is 4 and that are visible on the client;
            // getMapServices loads the list first if needed.
            if (mapService.getConnection().getConnectionType() == 4
                    &&
                    mapService.isClientVisible()) {
                list.add(mapService);
            }
        }
        return list;
    }

}
