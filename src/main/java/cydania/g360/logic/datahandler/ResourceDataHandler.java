/*
 * Keeps one shared handler that caches resources, their open states, position links, identifiers,
 * login users and the mandator, all read through the DAO layer, and answers lookups against those
 * caches. loadResourceStateInfoForType fills the open-state resource list, and getResourcesForType
 * and getResourceInAllLoadedResources use that list before going to the database. Login user infos
 * are written to a JSON file in the app's files directory and read back by loadLoginInfos.
 * loadResourceDescriptions must run before loadCurrentPositionLinks, or the links get null
 * descriptions. ResourceViewHolder and its nested holders look up the views of a resource list row
 * once.
 */
package cydania.g360.logic.datahandler;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.Mandator;
import cydania.g360.data.assettracking.ResourcePositionLink;
import cydania.g360.data.identifiers.Identifier;
import cydania.g360.data.identifiers.IdentifierAssignment;
import cydania.g360.data.login.LoginUserInfo;
import cydania.g360.data.project.ProjectType;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceDescription;
import cydania.g360.data.resources.ResourceGroup;
import cydania.g360.data.state.MState;
import cydania.g360.data.state.ResourceStateInfo;
import cydania.g360.data.state.StateDescription;
import cydania.g360.data.state.StateModel;
import cydania.g360.data.value.Item;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.map.clustering.markers.ClusterMarker;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.UUIDHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

public class ResourceDataHandler {

    /**
     * Created on the first getInstance call; resetHandler sets it back to null so the next call
     * builds an empty handler.
     */
    private static ResourceDataHandler instance;

    private List<ResourceDescription> resDesc;
    private List<ResourcePositionLink> currentLinks;
    private List<Identifier> identifiers;
    private List<LoginUserInfo> loginInfos;
    private List<ResourceStateInfo> resourceStateInfos;
    /**
     * Resources that have an open state, each carrying that state; null until
     * loadResourceStateInfoForType runs and again after clearResourceCache.
     */
    private List<Resource> loadedStateRes;
    private List<Integer> loadedTypes;
    private List<ClusterMarker> resCustomersWithAddress;
    private ResourceGroup currentResGroup;
    /**
     * Single-entry cache keyed by resource id, used by getResourceStateInfoForResource.
     */
    private ResourceStateInfo currentResourceStateInfo;
    /**
     * Cached once found; neither clearResourceCache nor resetUserInfos clears it.
     */
    private Resource loginResource;

    private UUID temp_roid;
    private List<ProjectType> projectTypes;
    private Mandator mandator;

    public static ResourceDataHandler getInstance() {
        if (instance == null) {
            instance = new ResourceDataHandler();
        }
        return instance;
    }

    public static ResourceViewHolder getResourceViewHolder(View v) {
        return (new ResourceViewHolder(v));
    }

    public UUID getTemp_roid() {
        return temp_roid;
    }

    public void setTemp_roid(UUID temp_roid) {
        this.temp_roid = temp_roid;
    }

    /**
     * Loads all project types on the first call and keeps them; if the DAO returns null, the load
     * is tried again on the next call. Returns the first type whose id equals id, or null when
     * none matches.
     */
    public ProjectType getProjectType(UUID id) {

        if (projectTypes == null) {
            projectTypes = DaoFactory.getInstance().createProjectTypeDao()
                    .getAll();
        }

        if (projectTypes == null) {
            return null;
        }

        for (ProjectType pt : projectTypes) {
            if (pt.getId().equals(id)) {
                return pt;
            }
        }

        return null;
    }

    /**
     * Replaces loadedStateRes with a new list built from the plannable states of stateModel. If
     * the DAO returns null, the list stays empty rather than null.
     */
    public void loadResourceStateInfoForType(int resType, StateModel stateModel) {

        loadedStateRes = new ArrayList<>();

        List<MState> allResStates = DaoFactory.getInstance().createStateDao().getPlannableModelStates(stateModel.getId(), stateModel.getPlannableStateDescriptionIds());

        if (allResStates != null) {

            for (MState curRS : allResStates) {
                // A state whose end time and user end time are both 0 has not ended yet, so only
                // open states are kept; a state whose resource is not found is skipped.
                if (curRS.getEndTime() == 0 && curRS.getEndTimeUser() == 0) {
                    Resource curRes = DaoFactory.getInstance().createResourceDao().getById(curRS.getU_oid());
                    if (curRes != null) {
                        curRes.setCurrentResourceState(curRS);
                        loadedStateRes.add(curRes);
                    }
                }
            }

        }

    }

    public List<ResourceStateInfo> getResourceStateInfos() {

        // Rebuilt on every call and stored in the field. getResourcesForType(1) returns
        // loadedStateRes when its first element has type 1, so the result depends on what was
        // loaded last.
        resourceStateInfos = ResourceStateInfo.create(getResourcesForType(1), StateMachineHandler.getInstance().getAllStateModels());
        return resourceStateInfos;
    }

    /**
     * Keeps the infos whose hasRunningState is true; always returns a new list, which is empty
     * when there are no infos.
     */
    public synchronized List<ResourceStateInfo> getResourceStateInfoWithOpenStates (){
        List<ResourceStateInfo> allStates = getResourceStateInfos();
        List<ResourceStateInfo> openStates = new ArrayList<>();

        if (!EntityHelper.listIsNullOrEmpty(allStates)) {
            for (ResourceStateInfo info : allStates) {
                if (info.hasRunningState()) {
                    openStates.add(info);
                }
            }
        }
        return openStates;
    }

    public synchronized int getCountOpenResourceStates() {
        List<ResourceStateInfo> resStates = getResourceStateInfoWithOpenStates();
        return resStates != null ? resStates.size() : 0;
    }

    public List<ResourceStateInfo> getResourceStateInfoWithOpenStatesOnCurrentDevice() {

        List<ResourceStateInfo> openStatesen = new ArrayList<>();

        for (ResourceStateInfo current : getResourceStateInfoWithOpenStates()) {
            // Keeps only infos whose current state names this device's parkey as team leader; a
            // null team leader excludes the info.
            if (current.getCurrentState().getTeamLeader()!=null && current.getCurrentState().getTeamLeader().equals(getInstance().getParkey())){
                openStatesen.add(current);
            }
        }
        return  openStatesen;
    }

    /**
     * Returns null when no mobile login resource can be found.
     */
    public ResourceStateInfo getResourceStateInfoForMobileLogin (){
        Resource mobileRes = getMobileLoginResource();
        if (mobileRes != null) {
            return getResourceStateInfoForResource(mobileRes.getId());
        }
        return null;
    }

    public ResourceStateInfo  getResourceStateInfoForResource (String roid){
        // Converts the string with UUIDHelper and delegates to the UUID overload.
        return getResourceStateInfoForResource(UUIDHelper.StringToUUID(roid));
    }

    public ResourceStateInfo  getResourceStateInfoForResource (UUID resourceId){
        // Reuses the cached info only for the same resource id; any other id rebuilds it and
        // replaces the cache. Calls for A, A, then B build A once, then build B, which evicts A.
        if (currentResourceStateInfo == null || !currentResourceStateInfo.getResource().getId().equals(resourceId)){
            Resource res = getResource(resourceId);
            currentResourceStateInfo = ResourceStateInfo.create(res, StateMachineHandler.getInstance().getAllStateModels());
        }
        return currentResourceStateInfo;
    }

    public ResourceGroup getCurrentResGroup() {
        return currentResGroup;
    }

    public void setCurrentResGroup(ResourceGroup currentResGroup) {
        this.currentResGroup = currentResGroup;
    }

    /**
     * With a state model, keeps only resources whose current state description has the state key
     * "DEMO"; resources without a current state are dropped. With a null model, returns the full
     * list unfiltered.
     */
    public List<Resource> getPlannableResourcesForCurrentState(int resType, StateModel stateModel) {

        List<Resource> allRes = getResourcesForType(resType);

        if (stateModel != null) {

            List<Resource> plannableRes = new ArrayList<>();

            for (Resource curRes : allRes) {
                if (curRes.getCurrentResourceState() != null) {
                    StateDescription curStateDesc = stateModel.getStateDescriptionById(curRes.getCurrentResourceState().getStateDescriptionId());
                    if (curStateDesc!=null && curStateDesc.getStateKey()!=null  && curStateDesc.getStateKey().equals("DEMO") ) {
                        plannableRes.add(curRes);
                    }
                }
            }

            return plannableRes;

        } else {
            return allRes;
        }

    }

    public List<Resource> getPlannableResourcesForType(int resType ) {

        // The true flag reaches the DAO only when loadedStateRes does not match resType; otherwise
        // loadedStateRes is returned unfiltered.
        return getResourcesForType(resType, true);
    }

    public List<Resource> getPlannableResourcesForTypeWithModel(int resType, StateModel stateModel ) {

        List<Resource> allRes = getResourcesForType(resType, true);
        List<Resource> plannableRes = new ArrayList<>();

        for (Resource curRes : allRes) {
            // A resource qualifies in two ways. If it has no current state or no model is given,
            // its own plannable flag decides. Otherwise its state's description in the model must
            // exist and be plannable. A resource with a state but a null model therefore falls
            // back to its own flag.
            if (( (curRes.getCurrentResourceState()==null || stateModel==null) && curRes.isPlannable())

                    || (curRes.getCurrentResourceState()!=null && stateModel!=null && stateModel.getStateDescriptionById(curRes.getCurrentResourceState().getStateDescriptionId())!=null && stateModel.getStateDescriptionById(curRes.getCurrentResourceState().getStateDescriptionId()).isPlannable())) {
                    plannableRes.add(curRes);
            }
        }

        return plannableRes;
    }

    public List<Resource> getPlannableResourcesForTypeWithModelInStateGroup(int resType, StateModel stateModel , int stateGroup) {

        // Starts from the plannable set, then keeps resources whose current state's description
        // has a recording type equal to stateGroup. Resources without a current state are dropped.
        List<Resource> allRes = getPlannableResourcesForTypeWithModel(resType, stateModel);
        List<Resource> plannableRes = new ArrayList<>();

        for (Resource curRes : allRes) {
            if (( curRes.getCurrentResourceState()!=null)) {
                StateDescription sd = stateModel.getStateDescriptionById(curRes.getCurrentResourceState().getStateDescriptionId());

                if (sd!=null && sd.getRecordingType()==stateGroup) {
                    plannableRes.add(curRes);
                }
            }
        }

        return plannableRes;
    }

    public List<Resource> getPlannableResourcesWithModel( StateModel stateModel , List<Resource> resources) {


        List<Resource> plannableRes = new ArrayList<>();

        for (Resource curRes : resources) {
            // Unlike getPlannableResourcesForTypeWithModel, a resource that has a state while
            // stateModel is null is excluded, because the first branch requires no current state.
            if (( (curRes.getCurrentResourceState() == null && curRes.isPlannable())

                    || (curRes.getCurrentResourceState()!=null && stateModel!=null && stateModel.getStateDescriptionById(curRes.getCurrentResourceState().getStateDescriptionId())!=null && stateModel.getStateDescriptionById(curRes.getCurrentResourceState().getStateDescriptionId()).isPlannable()))) {
                plannableRes.add(curRes);
            }
        }

        return plannableRes;
    }

    public boolean saveLoginInfosToJSON(Context context) {

        // Takes login infos with is_active >= 2; an info whose resource is not found is left out
        // of the file.
        List<LoginUserInfo> activeUser = DaoFactory.getInstance().createLoginUserInfoDao()
                .get("is_active >= 2");
        JSONArray jsonAll = new JSONArray();

        for (LoginUserInfo current : activeUser) {
            Resource r = DaoFactory.getInstance().createResourceDao()
                    .getById(current.getR_oid());
            if (r != null) {

                // Uses the resource name as display name, or the login when the resource has no
                // name.
                current.setName(r.getName() != null ? r.getName() : current
                        .getLogin());

                jsonAll.put(current.toJSON());
            }
        }

        // Nothing is written when no entry qualifies, so an existing file is kept and the method
        // returns false.
        if (jsonAll.length()>0){
            // Same file name that loadLoginInfos reads.
            File jsonFile = new File(context.getFilesDir() + "/loginInfos.json");

            try{
                FileOutputStream out = new FileOutputStream(jsonFile);
                out.write(jsonAll.toString().getBytes());
                out.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return false;
    }

    /**
     * Replaces loginInfos only when the file exists; otherwise the previous list stays. Returns
     * true when at least one entry was parsed. If parsing fails partway, the entries read before
     * the failure remain and can still yield true.
     */
    public boolean loadLoginInfos(Context context) {
        File file = new File(context.getFilesDir() + "/loginInfos.json");
        if (file.exists()) {
            loginInfos = new ArrayList<LoginUserInfo>();
            try {
                FileInputStream stream = new FileInputStream(file);
                try {
                    JSONArray jsonAll = new JSONArray(convertStreamToString(stream));
                    for (int i = 0; i < jsonAll.length(); i++) {
                        LoginUserInfo current = new LoginUserInfo(
                                jsonAll.getJSONObject(i));
                        loginInfos.add(current);
                    }
                } finally {
                    // Closes the stream even when parsing throws.
                    stream.close();
                }
            } catch (Exception e) {
                Logger.error("COULD NOT LOAD JSON FILE", e);
            }
            if (loginInfos != null && !loginInfos.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public List<LoginUserInfo> getLoginInfos() {
        return loginInfos;
    }

    /**
     * readLine drops line terminators and the lines are joined with no separator. The caller
     * closes the stream.
     */
    private String convertStreamToString(FileInputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Until this runs, getResourceDescriptionForType returns null for every type.
     */
    public void loadResourceDescriptions() {
        resDesc = DaoFactory.getInstance().createResourceDescriptionDao()
                .getAll();

    }

    /**
     * A null mRes loads every link; otherwise only the links of that resource. Each link gets its
     * source resource, the type 12 description as subject description, and its target loaded
     * directly from the DAO. Only links whose source and target both resolve are kept, each with
     * the description of its target's type.
     */
    public void loadCurrentPositionLinks(Resource mRes) {

        currentLinks = new ArrayList<>();

        List<ResourcePositionLink> links = mRes != null ? DaoFactory
                .getInstance().createResourcePositionLinkDao()
                .getByResourceId(mRes.getId()) : DaoFactory.getInstance()
                .createResourcePositionLinkDao().getAll();

        for (ResourcePositionLink curLink : links) {

            Resource sourceRes = getResource(curLink.getSource_oid());
            // Uses the type 12 description for every source, whatever the source's own type.
            ResourceDescription sourceDesc = getResourceDescriptionForType(12);
            curLink.setSourceResource(sourceRes);
            curLink.setSubjectDesc(sourceDesc);

            if (curLink.getTarget_oid() != null) {
                Resource targetRes = DaoFactory.getInstance()
                        .createResourceDao()
                        .getById(curLink.getTarget_oid());
                curLink.setTargetResource(targetRes);
            }

            if (curLink.getSourceResource() != null
                    && curLink.getTargetResource() != null) {
                ResourceDescription targetDesc = getResourceDescriptionForType(curLink
                        .getTargetResource().getResType());
                curLink.setTargetDesc(targetDesc);
                currentLinks.add(curLink);
            }
        }
    }

    public void loadIdentifiers() {
        identifiers = DaoFactory.getInstance().createIdentifierDao().getAll();
    }

    /**
     * Only checks for null, so an empty identifier list counts as loaded and is not reloaded.
     */
    public boolean identifiersLoaded() {
        return identifiers != null;
    }

    /**
     * Looks the resource up only while none is cached and the parkey is non-empty; a failed lookup
     * is tried again on the next call.
     */
    public Resource getMobileLoginResource (){
        if ( loginResource==null &&  !TextUtils.isEmpty(Controller.get().Mosys_GetParkey())){
            loginResource = getResourceInAllLoadedResources(UUIDHelper
                    .StringToUUID(Controller.get().Mosys_GetParkey()));
        }
        return loginResource;
    }

    /**
     * Prefers the loaded open-state resources, which carry their current state, and falls back to
     * the DAO.
     */
    public Resource getResourceInAllLoadedResources(UUID R_oid) {

        if (loadedStateRes != null) {
            for (Resource mRes : loadedStateRes) {
                if (mRes.getId().equals(R_oid)) {
                    return mRes;
                }
            }
        }

        return DaoFactory.getInstance().createResourceDao().getById(R_oid);
    }

    public Resource getResource (UUID resId){
        return getResourceInAllLoadedResources(resId);
    }


    /**
     * Returns the shared loadedStateRes list itself when it is non-empty and its first element has
     * resType; the first element stands for the whole list, and filterPlannable is ignored on that
     * path. Otherwise the DAO filters by type and flag.
     */
    public List<Resource> getResourcesForType(int resType, Boolean filterPlannable) {

        if (!EntityHelper.listIsNullOrEmpty(loadedStateRes) && loadedStateRes.get(0).getType()  ==  resType){
            return loadedStateRes;
        }

        return DaoFactory.getInstance().createResourceDao().getFiltered(resType, filterPlannable);
    }


    public List<Resource> getResourcesForType(int resType) {
        // Passes a null plannable flag to the DAO.
        return getResourcesForType(resType,null);
    }

    public ResourceDescription getResourceDescriptionForType(int type) {
        if (resDesc != null) {
            for (ResourceDescription mDesc : resDesc) {
                if (mDesc.getType() == type) {
                    return mDesc;
                }
            }
        }
        return null;
    }

    /**
     * Case-insensitive match; returns the first hit or null.
     */
    public Resource getResourceByShortName(String parkey, List<Resource> resources) {

        if (resources != null) {
            for (Resource curRes : resources) {
                if (curRes.getShortName().equalsIgnoreCase(parkey)) {
                    return curRes;
                }
            }
        }
        return null;
    }

    /**
     * Case-insensitive, unlike the case-sensitive getResourceForShortName.
     */
    public Resource getResourceByShortName (String shortName, int resType){
        return getResourceByShortName(shortName, getResourcesForType(resType));
    }

    /**
     * Collects the resources of subResType that are direct or indirect descendants of parentRes.
     */
    public ArrayList<Resource> getSubResourcesForResource(Resource parentRes, int subResType) {
        ArrayList<Resource> subResources = new ArrayList<>();

        List<Resource> resourcesForType = getResourcesForType(subResType);

        for (Resource subRes : resourcesForType) {
            if (isSubResource(subRes, parentRes)) {
                subResources.add(subRes);
            }
        }

        return subResources;
    }

    // Walks up the parent chain of current; visited parents are cached to stop on cycles.
    private boolean isSubResource(Resource current, Resource parentRes) {

        // A resource without a parent is never a descendant.
        if (current.getParent_oid() == null) {
            return false;
        }

        if (current.getParent_oid().equals(parentRes.getId())) {
            return true;
        }

        // The cache lives for one call only. With C under B under A and parentRes A, the direct
        // check fails (B is not A), the loop loads B, sees its parent is A and returns true.
        ArrayList<Resource> parentsCache = new ArrayList<>();

        do {
            current = getResourceInAllLoadedResources(current
                    .getParent_oid());
            // The walk stops when a parent cannot be loaded, has no parent of its own, or was
            // already visited.
            if (current != null && current.getParent_oid() != null
                    && !parentsCache.contains(current)) {
                if (current.getParent_oid().equals(parentRes.getId())) {
                    return true;
                }
                parentsCache.add(current);
            } else {
                current = null;
            }

        } while (current != null && current.getParent_oid() != null);

        return false;
    }

    /**
     * Exact, case-sensitive match on the short name.
     */
    public Resource getResourceForShortName(String shortName, int resType) {

        List<Resource> allRes = getResourcesForType(resType);

        if (allRes != null) {
            for (Resource mRes : allRes) {
                if (mRes.getShortName().equals(shortName)) {
                    return mRes;
                }
            }
        }
        return null;
    }

    public List<ResourcePositionLink> getCurrentLinks() {
        // Loads all links on the first call; an empty result is non-null, so it is not reloaded.
        if (currentLinks == null) {
            loadCurrentPositionLinks(null);
        }
        return currentLinks;
    }

    /**
     * Keeps links whose valid date falls on the same day as date, for example a link at 08:00 and
     * a query at 14:30 on the same day. It never loads links, so it returns an empty list if none
     * were loaded.
     */
    public List<ResourcePositionLink> getResourcePositionLinksByDateValid(
            long date) {
        ArrayList<ResourcePositionLink> valids = new ArrayList<>();

        long dayStart = DateHelpers.getDayStartDate(date);

        if (currentLinks != null) {
            for (ResourcePositionLink curLink : currentLinks) {
                if (DateHelpers.getDayStartDate(curLink.getDate_valid()) == dayStart) {
                    valids.add(curLink);
                }
            }
        }

        return valids;
    }

    public List<Identifier> getIdentifiers() {
        if (!identifiersLoaded()) {
            loadIdentifiers();
        }
        return identifiers;
    }

    /**
     * Loads identifiers if needed, finds the first whose key equals cardId, and fetches its
     * assignment by the i_oid column. Returns null when no identifier matches.
     */
    public IdentifierAssignment getIdentifierForCardId(String cardId) {
        if (!identifiersLoaded()) {
            loadIdentifiers();
        }
        if (identifiers != null) {
            for (Identifier curIden : identifiers) {
                if (curIden.getIdentifier_key().equals(cardId)) {
                    IdentifierAssignment curIdentAss = DaoFactory.getInstance()
                            .createIdentifierAssignmentDao()
                            .getByGuid("i_oid", curIden.getId());
                    return curIdentAss;
                }
            }
        }
        return null;
    }

    public List<ClusterMarker> getCustomersWithAddress() {
        return resCustomersWithAddress;
    }

    public void setCustomersWithAddress(List<ClusterMarker> customersWithAddress) {
        this.resCustomersWithAddress = customersWithAddress;
    }

    /**
     * Returns the first group the DAO lists for the resource, or null when there is none.
     */
    public ResourceGroup getResourceGroupForRes(Resource current) {

        List<ResourceGroup> resGroups = DaoFactory.getInstance().createResourceGroupDao().getResourceGroupsForResId(current.getId());

        if (resGroups.size() > 0) {
            return resGroups.get(0);
        }

        return null;
    }

    public void clearResourceStateInfoCache() {

        // getResourceStateInfos rebuilds this field on every call anyway.
        resourceStateInfos = null;

    }

    /**
     * After this, resource lookups go to the DAO until loadResourceStateInfoForType runs again.
     */
    public void clearResourceCache() {

        currentResourceStateInfo = null;
        loadedStateRes = null;

    }

    /**
     * Only the static reference is dropped. Callers still holding this object keep seeing its
     * cached data.
     */
    public void resetHandler() {
        instance = null;
    }

    /**
     * Empties the list in place, so a list returned earlier by getResourceStateInfos, which is the
     * same object, empties too.
     */
    public void resetUserInfos() {
        currentResourceStateInfo = null;
        if (resourceStateInfos!=null){
            resourceStateInfos.clear();
        }
    }

    /**
     * Returns the first info whose resource short name matches exactly, or null.
     */
    public ResourceStateInfo getResourceStateInfoForShortName (String shortName){
        List<ResourceStateInfo> allResInfos = getResourceStateInfos();

        synchronized (allResInfos) {

            for (ResourceStateInfo current : allResInfos) {
                if (current.getResource().getShortName().equals(shortName)) {
                    return current;
                }
            }

        }
        return null;
    }

    public ResourceStateInfo getCurrentResourceStateInfo() {
        return currentResourceStateInfo;
    }

    public void setCurrentResourceStateInfo(ResourceStateInfo currentResourceStateInfo) {
        this.currentResourceStateInfo = currentResourceStateInfo;
    }

    public List<Resource> loadResources() {
        return DaoFactory.getInstance().createResourceDao().getAll();
    }

    /**
     * Returns the empty GUID before the Controller is initialized; otherwise UUID.fromString
     * throws IllegalArgumentException on a malformed parkey.
     */
    public UUID getParkey (){
        if (!Controller.isInitialized()) {
            return (EntityHelper.GUID_EMPTY);
        }
        return (UUID.fromString(Controller.get().Mosys_GetParkey()));
    }

    public List<Item> getItemsForCurrentResourceGroup(List<Item> itemFilterBox) {

        List<Item> filteredItems = new ArrayList<>();

        for (Item curItem : itemFilterBox) {

            // Items without an org unit are always kept; any other item is kept only when a
            // current group is set and its id matches. With no current group, only items without
            // an org unit remain.
            if (curItem.getOrg_unit_oid() == null || (currentResGroup != null && curItem.getOrg_unit_oid().equals(currentResGroup.getId()))) {
                filteredItems.add(curItem);
            }

        }

        return filteredItems;
    }


    /**
     * True only when the login resource exists and has type 2.
     */
    public boolean isVehicleLoggedIn (){

        Resource mobileRes = getMobileLoginResource();
        if (mobileRes!=null && mobileRes.getType()==2){
            return  true;
        }
        return  false;

    }

    /**
     * Looked up once by the login resource's mandator id; stays null, and is tried again, while no
     * login resource exists.
     */
    public Mandator getMandator (){

        if (mandator ==null && getMobileLoginResource() != null){
            mandator = DaoFactory.getInstance().createMandatorDao().getById(getMobileLoginResource().getMandator_id());
        }

        return  mandator;

    }


    /**
     * Looks up every view of a resource row once. The root view v must itself be a LinearLayout,
     * because it is cast to one.
     */
    public static class ResourceViewHolder {


        public LinearLayout allLL;
        public int pos;

        public TextView parentText;
        public TextView main;
        public TextView sub;
        public ImageView leftImage;
        public ImageView rightImage;

        public LinearLayout optionsLL;
        public Button actionButton;

        public CheckBox check;

        public LinearLayout detailsLL;
        public TextView addressText;
        public ResourceStateViewHolder stateViewHolder;
        public LinearLayout linkLL;
        public LinearLayout typeLL;
        public ResourceSubResViewHolder subResViewHolder;

        public ResourceViewHolder(View v) {

            allLL = (LinearLayout) v;
            parentText = (TextView) v.findViewById(R.id.ResourceParentText);
            main = (TextView) v.findViewById(R.id.ResourceMainText);
            sub = (TextView) v.findViewById(R.id.ResourceSubText);
            leftImage = (ImageView) v.findViewById(R.id.ResourceImage);
            rightImage = (ImageView) v.findViewById(R.id.resourceRightImage);

            optionsLL = (LinearLayout) v.findViewById(R.id.LLResourceOptions);
            actionButton = (Button) v.findViewById(R.id.resourceDetailsButton);

            detailsLL = (LinearLayout) v.findViewById(R.id.LLResourceMainDetails);
            addressText = (TextView) v.findViewById(R.id.ResourceAddressInfo);
            // The nested holders call findViewById on the LinearLayouts they receive, so the row
            // layout must contain LLResourceState and LLResourceSubRes.
            stateViewHolder = new ResourceStateViewHolder((LinearLayout) v.findViewById(R.id.LLResourceState));
            linkLL = (LinearLayout) v.findViewById(R.id.LLResourceLink);
            typeLL = (LinearLayout) v.findViewById(R.id.LLResType);
            subResViewHolder = new ResourceSubResViewHolder((LinearLayout) v.findViewById(R.id.LLResourceSubRes));
        }

        /**
         * A non-static inner class, so each instance belongs to its enclosing ResourceViewHolder.
         */
        public class ResourceStateViewHolder {

            public LinearLayout stateLL;
            public TextView stateText;
            public ImageView stateImage;
            public TextView stateTime;

            public ResourceStateViewHolder(LinearLayout ll) {

                stateLL = ll;
                stateText = (TextView) ll.findViewById(R.id.ResourceStateText);
                stateImage = (ImageView) ll.findViewById(R.id.ResourceStateImage);
                stateTime = (TextView) ll.findViewById(R.id.ResourceStateTime);
            }
        }

        /**
         * Also non-static; holds the active, error, inactive and total sub-resource count views.
         */
        public class ResourceSubResViewHolder {

            public LinearLayout subResLL;

            public TextView activeRes;
            public TextView errorRes;
            public TextView inactiveRes;
            public TextView totalRes;

            public ResourceSubResViewHolder(LinearLayout ll) {

                subResLL = ll;
                activeRes = (TextView) ll.findViewById(R.id.ResourceSubResActive);
                errorRes = (TextView) ll.findViewById(R.id.ResourceSubResError);
                inactiveRes = (TextView) ll.findViewById(R.id.ResourceSubResInactive);
                totalRes = (TextView) ll.findViewById(R.id.ResourceSubResTotal);

            }
        }

    }
}
