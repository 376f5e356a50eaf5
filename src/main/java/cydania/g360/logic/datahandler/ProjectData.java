/*
 * Plain mutable holder for a project, its type, an EPSG code item, a name, a description and form
 * info, with no behaviour.
 */
package cydania.g360.logic.datahandler;

import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.project.Project;
import cydania.g360.data.project.ProjectType;
import cydania.g360.data.value.Item;

public class ProjectData {

	public Project project;
	public ProjectType projectType;
	public Item epsgCode;
	public String projectName;
	public String projectDescription;
	public FormInfo formInfo;
	
}
