/*
 * Arity-one Prolog predicate that only calls setB0 on the engine and returns its stored
 * continuation, so it always succeeds without binding anything.
 */
package cn;

import com.googlecode.prolog_cafe.exceptions.PrologException;
import com.googlecode.prolog_cafe.lang.Operation;
import com.googlecode.prolog_cafe.lang.Predicate;
import com.googlecode.prolog_cafe.lang.Prolog;

public
class PRED_$init_0
extends Predicate.P1
{
	public
	PRED_$init_0(Operation cont)
	{
		this.cont = cont;
	}

	public Operation exec(Prolog engine)
		throws PrologException
	{
		engine.setB0();

		return cont;
	}
}
