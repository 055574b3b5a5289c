/*
 * Implements the Prolog predicate workflow/2, which turns a workflow XML atom into a Gerrit submit
 * term. It reads the Workflow stored on the engine, unmarshals the XML with that workflow's
 * unmarshaller and runs Engine.processWorkflow against the workflow's submit rule converter. The
 * predicate fails unless arg1 is an atom and arg2 is unbound. Each stage writes to a shared status
 * string. Once the status is no longer OK, later stages are skipped and arg2 is bound to
 * submit(label(Status, impossible(user(0)))). Otherwise arg2 is bound to one label(Name,
 * Status(...)) argument per rule result.
 */
package cn;

import com.galroto.gerrit.jaxb.GerritWorkflow;
import com.galroto.gerrit.workflow.Engine;
import com.galroto.gerrit.workflow.Workflow;
import com.galroto.gerrit.workflow.WorkflowStoredValues;
import com.galroto.gerrit.workflow.rule.RuleResult;
import com.galroto.gerrit.workflow.rule.RuleResultUtil;
import com.galroto.gerrit.workflow.xml.GerritWorkflowUnmarshaller;
import com.google.common.collect.ImmutableMap;
import com.googlecode.prolog_cafe.exceptions.PrologException;
import com.googlecode.prolog_cafe.lang.IntegerTerm;
import com.googlecode.prolog_cafe.lang.Operation;
import com.googlecode.prolog_cafe.lang.Predicate;
import com.googlecode.prolog_cafe.lang.Prolog;
import com.googlecode.prolog_cafe.lang.StructureTerm;
import com.googlecode.prolog_cafe.lang.SymbolTerm;
import com.googlecode.prolog_cafe.lang.Term;
import com.googlecode.prolog_cafe.lang.VariableTerm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public
class PRED_workflow_2
extends Predicate.P2
{
	private static Logger LOG = LoggerFactory.getLogger(PRED_workflow_2.class);

	/**
	 * Sentinel meaning no stage has failed yet; any other status text ends up as the label of the
	 * impossible term.
	 */
	private static final String IS_OK = "OK";

	/**
	 * Functor of label(Name, StatusTerm), the shape of every argument placed inside submit.
	 */
	private static final SymbolTerm LABEL             = SymbolTerm.intern("label",      2);
	private static final SymbolTerm MAY               = SymbolTerm.intern("may",        1);
	private static final SymbolTerm NEED              = SymbolTerm.intern("need",       1);
	private static final SymbolTerm OK                = SymbolTerm.intern("ok",         1);
	private static final SymbolTerm REJECT            = SymbolTerm.intern("reject",     1);
	private static final SymbolTerm IMPOSSIBLE        = SymbolTerm.intern("impossible", 1);
	private static final SymbolTerm USER              = SymbolTerm.intern("user",       1);

	/**
	 * Gives the status functor for non-MAY results; MAY results are mapped separately in
	 * processResults, and IGNORED_CANDIDATE becomes need.
	 */
	private static final ImmutableMap<RuleResult.Action, SymbolTerm> ACTION_TERMS = new ImmutableMap.Builder<RuleResult.Action, SymbolTerm>()
		.put(RuleResult.Action.IMPOSSIBLE, IMPOSSIBLE)
		.put(RuleResult.Action.BLOCK, REJECT)
		.put(RuleResult.Action.ALLOW, OK)
		.put(RuleResult.Action.IGNORED_CANDIDATE, NEED)
		.build();
	
    public
	PRED_workflow_2(Term a1, Term a2, Operation cont)
	{
		this.arg1 = a1;
		this.arg2 = a2;
		this.cont = cont;
	}

	@Override
	/**
	 * Parse the workflow xml (a1 ... the atom with the xml), process the rules and bind a submit() term to a2.
	 */
	public Operation exec(Prolog engine)
		throws PrologException
	{
		// The continuation and setB0 are set before any fail so both success and failure paths
		// start from the same engine state.
		engine.cont = cont;
		engine.setB0();

		// Dereferencing resolves variables that are already bound, so the type checks below see
		// the actual values.
		Term a1 = arg1.dereference(), a2 = arg2.dereference();
		if (!(a1 instanceof SymbolTerm)) {
			return engine.fail();
		}
		// Arg2 is only ever bound here, never unified with an existing value, so a non-variable
		// makes the call fail.
		if (!(a2 instanceof VariableTerm)) {
			return engine.fail();
		}

        // The atom's text is taken as the whole XML document.
        String xml = ((SymbolTerm) a1).toString();

        Optional<GerritWorkflow> ogw = Optional.empty();
        List<RuleResult> results = new ArrayList<>();
        Workflow workflow = null;
        GerritWorkflowUnmarshaller gwu = null;
        String status = IS_OK;
        try {
        	// A failure here is logged and turned into a status, so arg2 is still bound to a
        	// submit term instead of the exception reaching Prolog. The unmarshaller's class init
        	// (schema, JAXB context) fails with an Error, which Gerrit would not catch.
        	workflow = (Workflow) WorkflowStoredValues.WORKFLOW.get(engine);
        	gwu = workflow.getUnmarshaller();
        } catch (RuntimeException | LinkageError re) {
        	// This text is shown as the impossible label, naming what the submitter must fix.
        	status = ("Properly-Configured-Plugin-To-Submit");
        	LOG.error("Failed to initialize the prolog engine", re);
        }
        
        // Only reached when the lookup above succeeded, so workflow and gwu are non-null here.
        if (canProceed(status)) {
        	ogw = gwu.unmarshal(xml);
	        // An empty Optional means the XML could not be unmarshalled; the raw XML is logged to
	        // help diagnose it.
	        if (!ogw.isPresent()) {
	        	status = ("Valid-Rules-Xml-To-Submit");
	        	LOG.error("Failed to load Workflow file:'{}'", xml);
	        } else {
	            results = Engine.processWorkflow(ogw.get(), workflow.getSubmitRulesCoverter());
	        }
        }

		if (canProceed(status)) {
				// The submit arity equals the number of terms: for example, one MAY result and two
				// ALLOW results give submit/3.
				List<StructureTerm> list = processResults(results, engine);
				SymbolTerm submit = SymbolTerm.create("submit", list.size());
				((VariableTerm)a2).bind(new StructureTerm(submit, list.toArray(new Term[list.size()])),
						engine.trail);
		} else {
			// on failure the status text becomes the label of a single impossible term
			SymbolTerm submit = SymbolTerm.create("submit", 1);
			StructureTerm impossible = getLabelTerm(status, PRED_workflow_2.IMPOSSIBLE, engine);
			((VariableTerm)a2).bind(new StructureTerm(submit, new Term[] { impossible }), engine.trail);
		}

		// This is the cont stored at the start, so success continues with the caller's goal.
		return engine.cont;
	}

	private boolean canProceed(String status) {
		return IS_OK.equals(status);
	}

	// MAY results get their own terms; the remaining ones all take the action of the first remaining result
	private List<StructureTerm> processResults(List<RuleResult> results, final Prolog engine) {
		// Example: [MAY "a", ALLOW "b"] gives label(a, may(_)) and label(-Submittable-,
		// ok(user(0))). Note that removeAll changes the caller's results list.
		List<StructureTerm> terms = new ArrayList<StructureTerm>();
		Collection<RuleResult> r = RuleResultUtil.filter(results, RuleResult.Action.MAY);
		if (!r.isEmpty()) {
			terms.addAll(buildTerms(r, engine, PRED_workflow_2.MAY));
			results.removeAll(r);
		}
		// The action of the first remaining result is applied to all the others, so at least one
		// non-MAY result must remain here.
		terms.addAll(buildTerms(results, engine, ACTION_TERMS.get(results.get(0).getAction())));
		
		return terms;
	}
	
	/**
	 * The stream keeps the input order, so the submit arguments follow the order of the results.
	 */
	private List<StructureTerm> buildTerms(Collection<RuleResult> results, final Prolog engine, SymbolTerm status) {
		List<StructureTerm> r = results.stream().
			map(new StructureTermFunction(engine, status)).
			collect(Collectors.toList());
		return r;
	}
	
	private class StructureTermFunction implements Function<RuleResult, StructureTerm> {
		private final Prolog engine;
		private final SymbolTerm status;

		public StructureTermFunction(Prolog engine, SymbolTerm status) {
			this.engine = engine;
			this.status = status;
		}
		
		@Override
		public StructureTerm apply(RuleResult input) {
			// All ok results share the fixed label "-Submittable-", so their rule names are
			// dropped; other statuses keep each rule's own label.
			String label = OK.equals(status) ? "-Submittable-" : input.getLabel();
			return getLabelTerm(label, status, engine);
		}
	}

	/**
	 * Builds label(LabelString, Status(...)) and delegates the inner status term to
	 * getStructureTerm.
	 */
	private StructureTerm getLabelTerm(String labelString, SymbolTerm st, Prolog engine) {
		StructureTerm structureTerm = getStructureTerm(st, engine);
		Term[] args = { SymbolTerm.create(labelString), structureTerm };
		return new StructureTerm(LABEL, args);
	}
	
	// ok, reject and impossible get a fixed user(0); other statuses get an unbound variable
	private StructureTerm getStructureTerm(SymbolTerm st, Prolog engine) {
		if (PRED_workflow_2.OK.equals(st) ||
				PRED_workflow_2.REJECT.equals(st) ||
				PRED_workflow_2.IMPOSSIBLE.equals(st))
		{
			// If building the user(0) form throws, the error is only logged and control falls
			// through to the variable form below.
			try {
				Term[] args = { new IntegerTerm(0) };
				return new StructureTerm(st, new Term[] { new StructureTerm(PRED_workflow_2.USER, args) });
			} catch (Exception e) {
				LOG.error("Failed to create structure term.", e);
			}
		}
		// For may and need, the argument is a fresh variable created on this engine, left unbound.
		Term[] args = { new VariableTerm(engine) };
		return new StructureTerm(st, args);
		
	}
}
