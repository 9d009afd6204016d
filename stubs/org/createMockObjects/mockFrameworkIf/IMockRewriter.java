// Stand-in for the interface of the host plug-in that loads this rewriter; the host itself is
// not to be had here. It holds only the methods JMock220Rewriter implements for its host.
package org.createMockObjects.mockFrameworkIf;

import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;

public interface IMockRewriter {

	void rewriteGlobalDefinitions(ASTRewrite astRewrite, ImportRewrite importRewrite, TypeDeclaration node);

	Statement buildMockObjectCreationStatement(AST ast, String varName, Type varType);

	boolean isValidMockLibDirectory(String path);

	List<IPath> getMockLibraryPaths(String path);
}
