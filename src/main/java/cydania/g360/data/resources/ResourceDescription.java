/*
 * Describes a kind of resource: a numeric type plus optional XML configuration text that supplies
 * a display name, the task attributes, the task constants and named layout nodes. The constructor
 * gives each instance a fresh random id. When config text is passed, it parses that text once into
 * the config element and the two attribute lists. Without config, only the given name is kept and
 * config and both lists stay null. Later lookups read these parsed structures: attributes by plain
 * or dotted name, constants by name, layouts by node name, and main-view attributes flattened out
 * of groups.
 */
package cydania.g360.data.resources;

import android.content.Context;
import android.text.TextUtils;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.ArrayList;
import java.util.UUID;

public class ResourceDescription extends AbstractMomentEntity<UUID> {
    private int resType;

    private kXMLElement config;
    private String name;

    private ArrayList<ObjectAttributeDesc> attributeDescriptions;
    private ArrayList<ObjectAttributeDesc> constants;

    public ResourceDescription(int type, String config, String rd_name)
    {
        super(UUID.class);
        setId(UUID.randomUUID());

        this.resType = type;

        // With config text the rd_name argument is ignored. The name then comes only from a
        // non-empty name property of the config, otherwise it stays null.
        if(config != null)
        {
            parseConfig(config);
        }
        else
        {
           this.name = rd_name; 
        }
    }
    
    /**
     * Types 1, 2, 9, 11 and 12 always get their localized string, whatever desc holds. Any other
     * type uses the description's own name, falling back to the generic resources string when desc
     * is null or its name is empty.
     */
    public static String getNameByType(Context ctx, int type, ResourceDescription desc)
    {
    	switch(type)
    	{
    	case 1:
    		return ActMoment.getCustomString(ctx, R.string.RESOURCETYPE_MA);
    	case 2:
    		return ActMoment.getCustomString(ctx, R.string.RESOURCETYPE_VEHICLE);
    	case 9:
    		return ActMoment.getCustomString(ctx, R.string.RESOURCETYPE_CUSTOMER);
    	case 11:
    		return ActMoment.getCustomString(ctx, R.string.RESOURCETYPE_PLACE);
    	case 12:
    		return ActMoment.getCustomString(ctx, R.string.RESOURCETYPE_TRACKING);
    	default:
    		if(desc == null || TextUtils.isEmpty(desc.name))
    		{
    			return ActMoment.getCustomString(ctx, R.string.RESOURCES);
    		}
    		return desc.name;
    	}
    }
    
    /**
     * Any exception is logged and swallowed. The object may then keep a config with empty lists,
     * or lists filled only up to the element that failed.
     */
    private void parseConfig(String resDesc)
    {
        try
        {
            config = new kXMLElement();
            config.parseString(resDesc);

            attributeDescriptions = new ArrayList<ObjectAttributeDesc>();
            constants = new ArrayList<ObjectAttributeDesc>();

            // Fetch name and attributes from config
            if(config.getProperty("name") != null && !config.getProperty("name").equals(""))
            {
                name = config.getProperty("name");
            }
            // parse task attributes
            if(config.get_kXMLNode("taskAttributes") != null && config.get_kXMLNode("taskAttributes").countChildren() > 0)
            {
                // Children marked client hidden are skipped here, so getTaskAttributeDesc and
                // getMainViewAttributes never return them.
                for(kXMLElement kl_ele : config.get_kXMLNode("taskAttributes").getChildren())
                {
                    ObjectAttributeDesc dstr = new ObjectAttributeDesc(kl_ele);
                    if(!dstr.isClientHidden())
                    {
                        attributeDescriptions.add(dstr);
                    }
                }
            }
            // parse task constants
            if(config.get_kXMLNode("taskDescription") != null && config.get_kXMLNode("taskDescription").countChildren() > 0)
            {
                // Every child of taskDescription is kept as a constant, with no hidden check.
                for(kXMLElement kl_ele : config.get_kXMLNode("taskDescription").getChildren())
                {
                    ObjectAttributeDesc o_desc = new ObjectAttributeDesc(kl_ele);
                    constants.add(o_desc);
                }
            }
        }
        catch(Exception x)
        {
            Logger.error("Error parsing Resource Description", x);
        }
    }
    
    public int getType()
    {
    	return resType;
    }

    /**
     * A name without a dot returns the first top-level attribute with exactly that name. A dotted
     * name such as "addr.street" splits at the first dot and looks up the root "addr". If that
     * root has type 9, the root itself is returned. If it is a group, its child is looked up by
     * the rest of the name, "street". Returns null when nothing matches or no attributes were
     * parsed.
     */
    ObjectAttributeDesc getTaskAttributeDesc(String attName)
    {
        ObjectAttributeDesc att_dsc = null, att_dsc2 = null;

        if(attributeDescriptions != null)
        {
            if(attName.indexOf('.') != -1)
            {// Gruppe oder Baum?
                String rootKey = attName.substring(0, attName.indexOf('.'));

                // The loop does not stop at a match, so when root names are duplicated the last
                // one wins.
                for(ObjectAttributeDesc dsc : attributeDescriptions)
                {
                    if(dsc.getName().equals(rootKey))
                    {
                        att_dsc = dsc;
                    }
                }

                if(att_dsc != null)
                {// gruppe gefunden.
                    if(att_dsc.getType() == 9)
                    {
                        att_dsc2 = att_dsc;
                    }
                    else
                    {
                        if(att_dsc.isGroup())
                        {// in gruppe was finden.
                            att_dsc2 = att_dsc.getGroupChildAttrDesc(attName.substring(attName.indexOf('.') + 1));
                        }
                    }
                }

            }
            else
            {
                for(ObjectAttributeDesc dsc : attributeDescriptions)
                {
                    if(dsc.getName().equals(attName))
                    {
                        return dsc;
                    }
                }
            }
        }
        return att_dsc2;
    }

    /**
     * True only when a config was parsed and its root has at least one child.
     */
    public boolean hasConfig()
    {
        return config != null && config.countChildren() > 0;
    }

    /**
     * Each layout check needs the named node to exist and have at least one child, so an empty
     * node counts as no layout.
     */
    public boolean hasMainLayout()
    {
        return getTaskLayout() != null && getTaskLayout().countChildren() > 0;
    }
    
    public boolean hasDetailsLayout()
    {
        return getDetailsLayout() != null && getDetailsLayout().countChildren() > 0;
    }
    
    public boolean hasMapLayout()
    {
        return getTaskMapLayout() != null && getTaskMapLayout().countChildren() > 0;
    }

    public kXMLElement getTaskLayout()
    {
        if(config != null)
        {
            return config.get_kXMLNode("taskLayout");
        }
        return null;
    }

    public kXMLElement getDetailsLayout()
    {
        if(config != null)
        {
            return config.get_kXMLNode("taskDetailLayout");
        }
        return null;
    }

    public kXMLElement getTaskMapLayout()
    {
        if(config != null)
        {
            return config.get_kXMLNode("taskMapLayout");
        }
        return null;
    }

    /**
     * Walks the constants list, which only parseConfig creates, and returns the first exact name
     * match or null.
     */
    public ObjectAttributeDesc getTaskConstant(String constName)
    {
        for(ObjectAttributeDesc aCons : constants)
        {
            if(aCons.getName().equals(constName))
            {
                return aCons;
            }
        }
        return null;
    }

    /**
     * Always returns a new list, which is empty without config. Group entries themselves are never
     * added, only their direct children flagged for the main view. Those appear in list order
     * alongside the flagged top-level attributes.
     */
    public ArrayList<ObjectAttributeDesc> getMainViewAttributes()
    {
        ArrayList<ObjectAttributeDesc> mvds = new ArrayList<>();
        if(attributeDescriptions == null)
        {
            return mvds;
        }

        for(ObjectAttributeDesc dsc : attributeDescriptions)
        {
            if(dsc.isGroup())
            {
                for(ObjectAttributeDesc dsc2 : dsc.getGroupAttributes())
                {
                    if(dsc2.isShowInMain())
                    {
                        mvds.add(dsc2);
                    }
                }
            }
            else
            {
                if(dsc.isShowInMain())
                {
                    mvds.add(dsc);
                }
            }
        }
        return mvds;
    }

    @Override
    public String getEntityHistoryType()
    {
        return null;
    }

}
