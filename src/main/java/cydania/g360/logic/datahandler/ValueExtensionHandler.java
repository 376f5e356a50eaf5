/*
 * Builds Android views and text from a form field's value extensions, which pull in values from
 * the active task's attributes or from other fields of the current form, and checks an entered
 * value against comparison constraints. Static helpers resolve task attribute keys. An instance is
 * set up with setValueExtension and setSlot, then asked for reference views, constraint warnings,
 * signature references, default values or the first failing constraint. Field lookups go through
 * getVDReferenceValue, which sets the shared isStruct flag that generateReferenceView reads right
 * after each call. generateReferenceView and getSignatureNameReference leave flags, and
 * generateReferenceView the activity mode, for callers to read through the getters.
 */
package cydania.g360.logic.datahandler;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActFormInstance;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.data.task.Task;
import cydania.g360.data.value.Value;
import cydania.g360.data.value.ValueDescription;
import cydania.g360.data.value.extensions.ExtDependency;
import cydania.g360.data.value.extensions.ShowConstraint;
import cydania.g360.data.value.extensions.ValueExtension;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.logic.Comparator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ValueExtensionHandler {

    /**
     * Resolves the value an extension refers to. A fixed compare value wins outright. Otherwise
     * only the first dependency is looked at, and only if it is a task attribute (type 2) and a
     * task is given. Returns null when neither yields a value.
     */
    public static String getTaskDependencyValue(ValueExtension ext, Task activeTask) {
        if (ext.getCompareValue() != null) {
            return ext.getCompareValue();
        }

        ArrayList<ExtDependency> dep = ext.getDependencies();
        if (dep != null && dep.size() > 0) {
            ExtDependency taskDep = dep.get(0);
            if (taskDep.getType() == 2 && activeTask != null) {
                String taskAttValue = getTaskAttributeValue(taskDep.getKey(), activeTask);
                if (taskAttValue != null) {
                    return taskAttValue;
                }
            }
        }
        return null;
    }

    /**
     * Keys take the form "taskKey.attribute". The part before the first dot must be empty, "*" or
     * the active task description's task key, or null is returned. For example "*.color" and
     * "color" both read attribute "color" from any task. Any exception in the lookup also yields
     * null, so callers only need to check for null.
     */
    public static String getTaskAttributeValue(String attrKey, Task activeTask) {
        if (activeTask != null) {
            String tKey = "";
            // Only the first dot splits the key, so everything after it, dots included, stays in
            // attrKey.
            if (attrKey.contains(".")) {
                tKey = attrKey.substring(0, attrKey.indexOf('.'));
                attrKey = attrKey.substring(attrKey.indexOf('.') + 1);
            }

            // get value only if key exists or task type's taskkey is still there
            if (tKey.equals("") || tKey.equals("*") || tKey.equals(activeTask.getTaskDescription().getTaskKey())) {
                try {
                    // "$fk$" is a reserved name that returns the task's foreign key instead of a
                    // named attribute.
                    if (attrKey.equals("$fk$")) {
                        return activeTask.getForeignKey();
                    } else if (attrKey.startsWith("$const")) {
                        String constKey = attrKey.substring(attrKey.indexOf('.'), attrKey.length() - 1);
                        return activeTask.getTaskDescription().getTaskConstant(constKey).getLabel();
                    } else {
                        // The attribute is read only when the task description declares it, so
                        // undeclared keys give null rather than a lookup on the task.
                        ObjectAttributeDesc aDesc = activeTask.getTaskDescription().getTaskAttributeDesc(attrKey);
                        if (aDesc != null) {
                            return activeTask.getTaskAttribute(attrKey).getValue();
                        }
                    }
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /*************************************************
     * Instancestuff
     **************************************************/

    public ValueExtensionHandler(Context context) {
        // The context is later cast to ActFormInstance for field lookups and to ActMoment for
        // attribute labels, so those paths need an activity of the matching type.
        this.context = context;
    }

    private Context context;
    /**
     * Set by setValueExtension; every instance method that iterates it, except
     * generateReferenceView, first checks it for null.
     */
    private List<ValueExtension> extensions;
    /**
     * Task whose attributes answer type 2 dependencies; when it is null those dependencies are
     * skipped.
     */
    private Task task;
    /**
     * The main and detail flags are set true by generateReferenceView and cleared only by
     * setValueExtension. hasSignatureNameRef is recomputed on each getSignatureNameReference call.
     */
    private boolean hasMainRefs, hasDetailRefs, hasActivityRefs, hasSignatureNameRef;
    // 0 = no list, 1 = sum, 2 = list
    private int activityMode;
    /**
     * Shared result flag of getVDReferenceValue: true only when the last lookup hit a non-empty
     * structure field (type 13). Callers must read it right after that call, before another lookup
     * resets it.
     */
    private boolean isStruct;

    /**
     * Replacing the extensions clears the reference flags and the activity mode, so stale results
     * from an earlier field do not carry over. hasSignatureNameRef is left as it is.
     */
    public void setValueExtension(List<ValueExtension> extensions) {
        this.extensions = extensions;
        hasMainRefs = false;
        hasDetailRefs = false;
        hasActivityRefs = false;
        activityMode = 0;
    }

    /**
     * Only setter for hasActivityRefs; nothing else in this class sets it.
     */
    public void setHasAcitivityRefs(boolean activity) {
        hasActivityRefs = activity;
    }

    public void setSlot(Task task) {
        this.task = task;
    }

    /**
     * Collects the type 1 extensions that are not signature names and not shown in the signature.
     * It renders one row per resolvable dependency, into a main section or into a detail section
     * with a white background. Returns null when no row was made, so callers can skip the view
     * entirely.
     */
    public LinearLayout generateReferenceView(boolean hasCaption) {
        LinearLayout layout = new LinearLayout(context);
        RelativeLayout.LayoutParams LLParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(LLParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.LEFT | android.view.Gravity.CENTER_VERTICAL);
        layout.setPadding(3, 3, 3, 3);

        LinearLayout layoutMain = new LinearLayout(context);
        layoutMain.setId(R.id.LLLayoutRefMain);
        RelativeLayout.LayoutParams LLParamsMain = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutMain.setLayoutParams(LLParamsMain);
        layoutMain.setOrientation(LinearLayout.VERTICAL);
        layoutMain.setGravity(Gravity.LEFT | android.view.Gravity.CENTER_VERTICAL);
        layoutMain.setPadding(3, 3, 3, 3);

        LinearLayout layoutDetail = new LinearLayout(context);
        layoutDetail.setId(R.id.LLLayoutRefDetails);
        RelativeLayout.LayoutParams LLParamsDetail = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutDetail.setLayoutParams(LLParamsDetail);
        layoutDetail.setOrientation(LinearLayout.VERTICAL);
        layoutDetail.setBackgroundResource(R.color.White);
        layoutDetail.setGravity(Gravity.LEFT | android.view.Gravity.CENTER_VERTICAL);
        layoutDetail.setPadding(3, 3, 3, 3);

        boolean hasMain = false, hasDetail = false;

        for (ValueExtension ext : extensions) {
            if (ext.getType() == 1) {
                // Extensions without dependencies are skipped, since they have nothing to render
                // here.
                if(ext.getDependencies() != null && !ext.isSignName() && !ext.isShowInSign() && checkShowConstraint(ext.getShowConstraint())) {
                    for(ExtDependency dep : ext.getDependencies()) {
                        LinearLayout innerLayout = null;
                        if(dep.getType() == 2 && task != null) {
                            String value = getTaskAttributeValue(dep.getKey(), task);
                            String key = getTaskAttributeKey(dep.getKey());
                            if(value != null && key != null) {
                                // The main section uses the plain styles and the detail section
                                // uses the dark ones; the key text uses the first style and the
                                // value text the second.
                                innerLayout = createDependencyView(
                                        key,
                                        value,
                                        ext.isShowInMain() ? R.style.myTextViewStyle : R.style.myTextViewStyleDark,
                                        ext.isShowInMain() ? R.style.myTextViewStyleBold : R.style.myTextViewStyleDarkBold);
                            }
                        }
                        else if (dep.getType() == 0) {
                            // Called before getVDReferenceLabel because it sets isStruct, which
                            // the check below reads. The label lookup leaves the flag untouched.
                            String value = getVDReferenceValue(dep.getKey(), null);
                            String key = getVDReferenceLabel(dep.getKey());
                            // A structure field returns a null value but sets isStruct, so it
                            // still passes here and gets a per-member view instead of a key/value
                            // row.
                            if((value != null || isStruct) && key != null) {
                                if(!isStruct) {
                                    innerLayout = createDependencyView(
                                            key,
                                            value,
                                            ext.isShowInMain() ? R.style.myTextViewStyleMain : R.style.myTextViewStyleDark,
                                            ext.isShowInMain() ? R.style.myTextViewStyleMainBold : R.style.myTextViewStyleDarkBold);
                                }
                                else {
                                    innerLayout = createStructDependencyView(
                                            dep,
                                            ext.isShowInMain() ? R.style.myTextViewStyleSmall : R.style.myTextViewStyleDark,
                                            ext.isShowInMain() ? R.style.myTextViewStyleSmallBold : R.style.myTextViewStyleDarkBold);
                                }
                            }
                        }
                        else if (dep.getType() == 4) {
                            if(dep.getKey().equals("sum")) {
                                activityMode = 1;
                            }
                            else if(dep.getKey().equals("list")) {
                                activityMode = 2;
                            }
                            else {
                                activityMode = 0;
                            }
                        }

                        if(innerLayout != null) {
                            if(ext.isShowInMain()) {
                                hasMain = true;
                                layoutMain.addView(innerLayout);
                            }
                            else {
                                hasDetail = true;
                                layoutDetail.addView(innerLayout);
                            }

                        }
                    }
                }
            }
        }

        // The flags record what was added so callers can later ask hasMainRefs or hasDetailRefs
        // without rebuilding the view.
        if(hasMain) {
            layout.addView(layoutMain);
            hasMainRefs = true;
        }

        if(hasDetail) {
            layout.addView(layoutDetail);
            hasDetailRefs = true;
        }

        if(hasMain || hasDetail) {
            return layout;
        }
        return null;
    }

    /**
     * Builds an alert icon with a warning text for a failed constraint. A warning string on the
     * first dependency is used as is. Otherwise the message is assembled from localized operator
     * phrases and the compare value.
     */
    public LinearLayout generateConstraintView(ValueExtension ext, ValueDescription hVD) {
        LinearLayout layout = new LinearLayout(context);
        RelativeLayout.LayoutParams LLParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(LLParams);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        ImageView imgView = new ImageView(context);
        imgView.setImageResource(R.drawable.ic_alert_blue_48dp);
        imgView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        layout.addView(imgView);

        TextView txtView = new TextView(context);
        txtView.setTextAppearance(context, R.style.myTextViewStyleWarning);
        txtView.setGravity(Gravity.CENTER);

        // Only the first dependency's warning string is consulted; an empty dependency list would
        // fail on get(0).
        if (ext.getDependencies() != null && ext.getDependencies().get(0).getWarningString() != null) {
            txtView.setText(ext.getDependencies().get(0).getWarningString());
        } else {
            String msg = null;
            String opMsg = "";
            String val = null;
            String opCode = ext.getOpCode();
            // LEN1, LEN2 and unknown codes match no case and leave opMsg empty; the length codes
            // are handled by their own branches below.
            switch (opCode) {
                case "EQ":
                    opMsg = ActMoment.getCustomString(context, R.string.OP_EQ);
                    break;
                case "NEQ":
                    opMsg = ActMoment.getCustomString(context, R.string.OP_NEQ);
                    break;
                case "GT":
                    opMsg = ActMoment.getCustomString(context, R.string.OP_GT);
                    break;
                case "GEQ":
                    opMsg = ActMoment.getCustomString(context, R.string.OP_GEQ);
                    break;
                case "LT":
                    opMsg = ActMoment.getCustomString(context, R.string.OP_LT);
                    break;
                case "LEQ":
                    opMsg = ActMoment.getCustomString(context, R.string.OP_LEQ);
                    break;
            }

            if (ext.getCompareValue() != null) {
                val = ext.getCompareValue();
            } else if (ext.getDependencies() != null) {
                for (ExtDependency dep : ext.getDependencies()) {
                    if (dep.getType() == 2 && task != null) {
                        val = getTaskAttributeValue(dep.getKey(), task);
                    } else if (dep.getType() == 0) {
                        val = getVDReferenceValue(dep.getKey(), null);
                    }
                }
            }

            if (opCode.equals("LEN1")) {
                // The wording for LEN1 depends on whether the field has type 0, which the
                // constraint check treats as an integer; every other type gets the general length
                // phrase.
                msg = ActMoment.getCustomString(context, R.string.OP_1) + " " + val + " " +
                        ((hVD.getType() == 0) ?
                        ActMoment.getCustomString(context, R.string.OP_LEN1_INT) :
                        ActMoment.getCustomString(context, R.string.OP_LEN1)) + " " +
                        ActMoment.getCustomString(context, R.string.OP_LEN_TEXT);
            } else if (opCode.equals("LEN2")) {
                msg = ActMoment.getCustomString(context, R.string.OP_1) + " " + val + " " +
                        ActMoment.getCustomString(context, R.string.OP_LEN2) + " " +
                        ActMoment.getCustomString(context, R.string.OP_LEN_TEXT);
            } else {
                // General form: OP_1, operator phrase, compare value, OP_2 and "!", joined by
                // spaces. For GT with value 10 this is OP_1, the OP_GT text, "10", OP_2, then "!".
                msg = ActMoment.getCustomString(context, R.string.OP_1) + " " + opMsg + " " + val + " " + ActMoment.getCustomString(context, R.string.OP_2) + "!";
            }

            txtView.setText(msg);
        }

        txtView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        layout.addView(txtView);
        return layout;
    }

    /**
     * Returns the references shown in a signature: dependencies of extensions marked showInSign
     * but not signName, each encoded as "value;label". For example a field labelled "Count"
     * holding 42 gives "42;Count". Dependencies whose value or label cannot be resolved are left
     * out.
     */
    public ArrayList<String> getSignReferences() {
        ArrayList<String> refs = new ArrayList<>();
        if (extensions != null && extensions.size() > 0) {
            for (ValueExtension ext : extensions) {
                if (ext.getDependencies() != null && !ext.isSignName() && ext.isShowInSign() && checkShowConstraint(ext.getShowConstraint())) {
                    for (ExtDependency dep : ext.getDependencies()) {
                        String key = null, value = null;
                        if (dep.getType() == 2 && task != null) {
                            value = getTaskAttributeValue(dep.getKey(), task);
                            key = getTaskAttributeKey(dep.getKey());
                        } else if (dep.getType() == 0) {
                            value = getVDReferenceValue(dep.getKey(), null);
                            key = getVDReferenceLabel(dep.getKey());
                        }
                        if (value != null && key != null) {
                            refs.add(value + ";" + key);
                        }
                    }
                }
            }
        }
        return refs;
    }

    /**
     * Uses the first extension marked as signature name. Its compare value comes first; then its
     * first dependency, if that is a task attribute or a form field with a value; and otherwise
     * the localized SIGN_NAME default. The flag is true whenever such an extension exists, even
     * for the default text. Returns null with the flag false when there is none.
     */
    public String getSignatureNameReference() {
        hasSignatureNameRef = false;
        if (extensions != null && extensions.size() > 0) {
            for (ValueExtension ext : extensions) {
                if (ext.isSignName() && checkShowConstraint(ext.getShowConstraint())) {
                    if (ext.getCompareValue() != null) {
                        hasSignatureNameRef = true;
                        return ext.getCompareValue();
                    } else {
                        ArrayList<ExtDependency> dep = ext.getDependencies();
                        if (dep != null && dep.size() > 0) {
                            ExtDependency taskDep = dep.get(0);
                            if (taskDep.getType() == 2 && task != null) {
                                String taskAttValue = getTaskAttributeValue(taskDep.getKey(), task);
                                if (taskAttValue != null) {
                                    hasSignatureNameRef = true;
                                    return taskAttValue;
                                }
                            } else if (taskDep.getType() == 0) {
                                String vdValue = getVDReferenceValue(taskDep.getKey(), null);
                                if (vdValue != null) {
                                    hasSignatureNameRef = true;
                                    return vdValue;
                                }
                            }
                        }
                    }
                    hasSignatureNameRef = true;
                    return ActMoment.getCustomString(context, R.string.SIGN_NAME);
                }
            }
        }
        return null;
    }

    /**
     * Returns the default value from the first type 3 extension that resolves, trying the compare
     * value, then the first dependency. A type 3 extension that yields nothing does not end the
     * search; the loop moves on to the next one.
     */
    public String getDefaultReference(UUID structValueId) {
        if (extensions != null && extensions.size() > 0) {
            for (ValueExtension ext : extensions) {
                if (ext.getType() == 3) {
                    if (ext.getCompareValue() != null) {
                        return ext.getCompareValue();
                    } else {
                        List<ExtDependency> dep = ext.getDependencies();
                        if (dep != null && dep.size() > 0) {
                            ExtDependency taskDep = dep.get(0);
                            if (taskDep.getType() == 2 && task != null) {
                                String taskAttValue = getTaskAttributeValue(taskDep.getKey(), task);
                                if (taskAttValue != null) {
                                    return taskAttValue;
                                }
                            } else if (taskDep.getType() == 0) {
                                // structValueId limits a form field lookup to values inside that
                                // structure instance; null searches all values of the field.
                                String vdValue = getVDReferenceValue(taskDep.getKey(), structValueId);
                                if (vdValue != null) {
                                    return vdValue;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks valString against every comparison extension (type 2) and returns the first one it
     * fails, or null when all pass. The field's type picks how both sides are compared; type 8 and
     * type 9 map to the double and date comparators. The comparison itself is done by Comparator
     * with the operator and value type codes below.
     */
    public ValueExtension checkValueConst14raints(ValueDescription hVD, String valString) {
        // comparator value type: 0 = int, 1 = string, 2 = double, 3 = date
        int type;
        if (hVD.getType() == 0) {
            type = 0;
        } else if (hVD.getType() == 8) {
            type = 2;
        } else if (hVD.getType() == 9) {
            type = 3;
        } else {
            type = 1;
        }

        if (extensions != null && extensions.size() > 0) {
            for (ValueExtension ext : extensions) {
                if (ext.getType() == 2) {
                    // operator: 0 = EQ, 1 = GT, 2 = LT, 3 = GEQ, 4 = LEQ, 5 = NEQ, 6 = LEN1, 7 = LEN2
                    int oper = 0;
                    // An opcode outside the listed codes leaves oper at 0 and is checked as EQ.
                    String opCode = ext.getOpCode();
                    if (opCode.equals("EQ")) {
                        oper = 0;
                    } else if (opCode.equals("GT")) {
                        oper = 1;
                    } else if (opCode.equals("LT")) {
                        oper = 2;
                    } else if (opCode.equals("GEQ")) {
                        oper = 3;
                    } else if (opCode.equals("LEQ")) {
                        oper = 4;
                    } else if (opCode.equals("NEQ")) {
                        oper = 5;
                    } else if (opCode.equals("LEN1")) {
                        oper = 6;
                    } else if (opCode.equals("LEN2")) {
                        oper = 7;
                    }

                    // length constraints are not checked here
                    if (oper != 6 && oper != 7) {
                        // A fixed compare value is used alone; dependencies are checked only when
                        // it is absent.
                        if (ext.getCompareValue() != null) {
                            Comparator comp = new Comparator(oper, type);
                            boolean result = comp.compare(valString, ext.getCompareValue());
                            if (!result) {
                                return ext;
                            }
                        } else if (ext.getDependencies() != null) {
                            // Each dependency is a separate bound: the value must satisfy all of
                            // them, and the first failure returns the extension. A dependency
                            // whose value resolves to null imposes no check.
                            for (ExtDependency dep : ext.getDependencies()) {
                                String val = null;
                                if (dep.getType() == 2 && task != null) {
                                    val = getTaskAttributeValue(dep.getKey(), task);
                                } else if (dep.getType() == 0) {
                                    val = getVDReferenceValue(dep.getKey(), null);
                                }

                                if (val != null) {
                                    Comparator comp = new Comparator(oper, type);
                                    boolean result = comp.compare(valString, val);
                                    if (!result) {
                                        return ext;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /*************************************************
     * Helperstuff
     **************************************************/

    private LinearLayout createDependencyView(String key, String value, int styleKey, int styleValue) {
        // Returns null when either text is missing, which generateReferenceView treats as no row.
        if (key != null && value != null) {
            LinearLayout layout = new LinearLayout(context);
            RelativeLayout.LayoutParams RLParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(RLParams);
            layout.setOrientation(LinearLayout.HORIZONTAL);

            TextView txtKey = new TextView(context);
            txtKey.setTextAppearance(context, styleKey);
            // The label gets ": " appended, so key "Count" with value "42" shows as "Count: 42".
            txtKey.setText(key + ": ");
            txtKey.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            layout.addView(txtKey);

            TextView txtValue = new TextView(context);
            txtValue.setTextAppearance(context, styleValue);
            txtValue.setText(value);
            txtValue.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            layout.addView(txtValue);
            return layout;
        }
        return null;
    }

    /**
     * Renders a structure field as its label followed by one line per member value, for every
     * stored instance of the structure. It returns null if the key is unknown, no instance exists,
     * or the field is not a structure (type 13).
     */
    private LinearLayout createStructDependencyView(ExtDependency dep, int styleKey, int styleValue) {
        ValueDescription vd = ((ActFormInstance)context).getValueDescriptionByKey(dep.getKey());
        if(vd != null) {
            List<Value> allStructs = FormDataHandler.getInstance().getAllValuesForDescription(vd);
            if(allStructs != null && allStructs.size() > 0) {
                LinearLayout layout = new LinearLayout(context);
                RelativeLayout.LayoutParams RLParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layout.setLayoutParams(RLParams);
                layout.setOrientation(LinearLayout.HORIZONTAL);

                // value type 13 is a structure
                TextView txtKey = new TextView(context);
                // For a structure the heading uses the value (second) style, and the member lines
                // below use the key style.
                if(vd.getType() == 13)
                    txtKey.setTextAppearance(context, styleValue);
                else
                    txtKey.setTextAppearance(context, styleKey);
                txtKey.setText(vd.getLabel(context) + ": ");
                txtKey.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

                if(vd.getType() == 13) {
                    LinearLayout structLayout = new LinearLayout(context);
                    RelativeLayout.LayoutParams LLParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    structLayout.setLayoutParams(LLParams);
                    structLayout.setOrientation(LinearLayout.VERTICAL);
                    structLayout.setGravity(Gravity.LEFT);
                    structLayout.addView(txtKey);

                    for(Value struct : allStructs) {
                        // Loads every value stored under this structure instance's id from the
                        // database.
                        List<Value> allValues = DaoFactory.getInstance().createValueDao().getValuesForStructId(struct.getId());
                        for(Value val : allValues) {
                            // The instance's own record comes back with the same id as the
                            // structure and is skipped so it is not listed as a member.
                            if(val.getId().equals(struct.getId())) {
                                continue;
                            }

                            ValueDescription vVD = vd.getStructVDById(val.get_vdOid());
                            boolean generate = false;
                            // When the dependency names member keys, only members whose var key is
                            // listed are shown; when it names none, every member is shown.
                            if (dep.getStructVals() != null) {
                                for (String key : dep.getStructVals()) {
                                    if (key.equals(vVD.getVarKey())) {
                                        generate = true;
                                        break;
                                    }
                                }
                            }
                            else {
                                generate = true;
                            }

                            if(generate) {
                                LinearLayout layoutField = new LinearLayout(context);
                                layoutField.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                                layoutField.setOrientation(LinearLayout.HORIZONTAL);

                                // Each member line reads "label: display value", using the
                                // member's own description for formatting.
                                String valDesc = val.getDisplayValueForDescription(vVD, context, false);
                                String valText = vVD.getLabel(context) + ": " + valDesc;
                                TextView txtView = new TextView(context);
                                txtView.setTextAppearance(context, styleKey);
                                txtView.setText(valText);
                                txtView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                                layoutField.addView(txtView);
                                structLayout.addView(layoutField);
                            }
                        }
                    }
                    layout.addView(structLayout);
                }
                else {
                    return null;
                }

                return layout;
            }
        }

        return null;
    }

    private boolean checkShowConstraint(ShowConstraint sc) {
        return true;
    }

    /**
     * Counterpart of getTaskAttributeValue that returns the display label for the same key syntax
     * and the same task key rule. "$fk$" maps to the localized T_inTask string, a constant to its
     * name, and an attribute to its declared label. Exceptions give null.
     */
    private String getTaskAttributeKey(String attrKey) {
        if(task != null) {
            String tKey = "";
            if(attrKey.contains(".")) {
                tKey = attrKey.substring(0, attrKey.indexOf('.'));
                attrKey = attrKey.substring(attrKey.indexOf('.') + 1);
            }

            // get label only if key exists or task type's taskkey is still there
            if(tKey.equals("") || tKey.equals("*") || tKey.equals(task.getTaskDescription().getTaskKey())) {
                try {
                    if (attrKey.equals("$fk$")) {
                        return ActMoment.getCustomString(context, R.string.T_inTask);
                    } else if (attrKey.startsWith("$const")) {
                        String constKey = attrKey.substring(attrKey.indexOf('.'), attrKey.length() - 1);
                        return task.getTaskDescription().getTaskConstant(constKey).getName();
                    } else {
                        ObjectAttributeDesc aDesc = task.getTaskDescription().getTaskAttributeDesc(attrKey);
                        if (aDesc != null) {
                            // The label lookup casts the context to ActMoment, so task attribute
                            // labels need that activity type.
                            return aDesc.getLabel((ActMoment) context);
                        }
                    }
                }
                catch(Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Resets isStruct, then returns the display text of a form field's values. One value is
     * returned as is, and several are each followed by ", ", so two values A and B give "A, B, ".
     * For a structure field it returns null and leaves isStruct true so the caller can render the
     * members. An unknown key or no values gives null with isStruct false.
     */
    private String getVDReferenceValue(String vdKey, UUID structValueId) {
        isStruct = false;
        ValueDescription refVD = ((ActFormInstance)context).getValueDescriptionByKey(vdKey);
        if(refVD != null) {
            List<Value> allValues = null;
            if(structValueId == null) {
                allValues = FormDataHandler.getInstance().getAllValuesForDescription(refVD);
            }
            else {
                // With a structure id, only the field's values inside that structure instance,
                // taken from the current form info, are considered.
                allValues = FormDataHandler.getInstance().getCurrentFormInfo().getValuesForDescriptionInCurrentStruct(refVD.getId(), structValueId);
            }
            if (allValues != null && allValues.size() > 0) {
                if (refVD.getType() != 13) {
                    if (allValues.size() == 1) {
                        return allValues.get(0).getDisplayValueForDescription(refVD, context, false);
                    } else {
                        String vals = "";
                        for (Value out : allValues) {
                            vals += out.getDisplayValueForDescription(refVD, context, false) + ", ";
                        }
                        return vals;
                    }
                }
                else {
                    // deliver struct values later on
                    isStruct = true;
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns the field's localized label, or null when the key matches no field description.
     */
    private String getVDReferenceLabel(String vdKey) {
        ValueDescription refVD = ((ActFormInstance)context).getValueDescriptionByKey(vdKey);
        if(refVD != null) {
            return refVD.getLabel(context);
        }
        return null;
    }

    /**
     * Reflects only the last generateReferenceView calls since setValueExtension; it is false
     * before any view is generated.
     */
    public boolean hasMainRefs() {
        return hasMainRefs;
    }

    public boolean hasDetailRefs() {
        return hasDetailRefs;
    }

    public boolean hasActivityRefs() {
        return hasActivityRefs;
    }

    /**
     * 0 = no list, 1 = sum, 2 = list. It is set by type 4 dependencies during
     * generateReferenceView or by setActivityMode, and reset to 0 by setValueExtension.
     */
    public int getActivityMode() {
        return activityMode;
    }

    public void setActivityMode(int activityMode) {
        this.activityMode = activityMode;
    }

    /**
     * Valid after getSignatureNameReference; tells whether a signature-name extension was found,
     * including when its default text was returned.
     */
    public boolean hasSignatureNameRef() {
        return hasSignatureNameRef;
    }
}
