/*
 * Registers a StoredValue from which a Prolog engine judging a change gets its Workflow, built
 * from values Gerrit has already stored on that engine.
 */
package com.galroto.gerrit.workflow;

import com.google.gerrit.reviewdb.client.PatchSetInfo;
import com.google.gerrit.rules.PrologEnvironment;
import com.google.gerrit.rules.StoredValue;
import com.google.gerrit.rules.StoredValues;
import com.google.gerrit.server.patch.PatchList;
import com.google.gerrit.server.project.ChangeControl;
import com.google.gerrit.server.query.change.ChangeData;
import com.googlecode.prolog_cafe.lang.Prolog;

public class WorkflowStoredValues {
	public static StoredValue<Workflow> WORKFLOW = new StoredValue<Workflow>() {
		
		@Override
		protected Workflow createValue(Prolog engine) {
			// The patch list, patch set info, change control and change data are read from the
			// same engine, so they all describe the change under evaluation.
			PatchList patchList = StoredValues.PATCH_LIST.get(engine);
			PatchSetInfo patchSetInfo = StoredValues.PATCH_SET_INFO.get(engine);
			ChangeControl changeControl = StoredValues.CHANGE_CONTROL.get(engine);
			ChangeData changeData = StoredValues.CHANGE_DATA.get(engine);
			// The user factory is reachable only through the engine's control object, which is
			// cast to PrologEnvironment; an engine with any other control would fail here with a
			// ClassCastException.
			PrologEnvironment env = (PrologEnvironment) engine.control;
			Workflow w = new Workflow(patchList, patchSetInfo, changeControl, changeData, env.getArgs().getUserFactory());
			return w;
		}
	};

    private WorkflowStoredValues() {
        //block it
    }
}
