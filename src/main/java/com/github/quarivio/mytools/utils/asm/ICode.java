/*
 * Callback that writes custom instructions into the open method; CreateFunction.appendCode passes
 * it the adapter.
 */
package com.github.quarivio.mytools.utils.asm;

import org.objectweb.asm.commons.GeneratorAdapter;

public interface ICode {
	
	void code(GeneratorAdapter ga);
}
