/*
 * Tests the four host methods of JMock220Rewriter: source-level results come from
 * JMock220Example.rewriteClass, the mock statement is checked by its printed form, and library
 * checks run against a temporary folder that the TemporaryFolder rule makes fresh for each test
 * and deletes after it.
 */
package org.bravoVo.rewrite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.dom.AST;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JMock220RewriterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final JMock220Rewriter rewriter = new JMock220Rewriter();

	@Test
	public void globalDefinitionsAddImportsRunWithAfterAnnotationsAndContextFieldFirst() throws Exception {
		String out = JMock220Example.rewriteClass("@Deprecated\npublic class AccountTest {\n\tAccount account;\n}\n");
		for (String name : new String[] { "org.jmock.*", "org.jmock.integration.junit4.*",
				"org.jmock.lib.legacy.ClassImposteriser", "org.junit.runner.RunWith" }) {
			assertTrue(out, out.contains("import " + name + ";"));
		}
		// The existing annotation stays first, RunWith goes after it, and the context field is
		// inserted before the class's own field.
		assertTrue(out, out.contains("@Deprecated\n@RunWith(JMock.class)\npublic class AccountTest {\n"
				+ "\tprivate Mockery context = new JUnit4Mockery() {\n\t\t{\n"
				+ "\t\t\tsetImposteriser(ClassImposteriser.INSTANCE);\n\t\t}\n\t};\n\tAccount account;"));

		// With no annotation present, RunWith must land on its own line between the package part
		// and the class.
		out = JMock220Example.rewriteClass("package bank;\n\npublic class AccountTest {}");
		assertTrue(out, out.contains("\n@RunWith(JMock.class)\npublic class AccountTest"));
	}

	@Test
	public void mockCreationStatementIsBuiltInTheGivenAst() {
		AST ast = AST.newAST(AST.getJLSLatest(), false);
		// The AST's toString prints the statement without spaces and ends it with a newline, so
		// the expected text is compact.
		assertEquals("account=context.mock(Account.class);\n", rewriter.buildMockObjectCreationStatement(
				ast, "account", ast.newSimpleType(ast.newSimpleName("Account"))).toString());
	}

	@Test
	public void directoryIsValidOnlyWithAllSevenJars() throws Exception {
		for (String libName : JMock220Rewriter.jMock220Libraries) {
			folder.newFile(libName);
		}
		String path = folder.getRoot().getPath();
		assertTrue(rewriter.isValidMockLibDirectory(path));
		// Deleting one required jar must turn a valid directory invalid.
		assertTrue(new File(path, "objenesis-1.0.jar").delete());
		assertFalse(rewriter.isValidMockLibDirectory(path));
	}

	@Test
	public void libraryPathsListThePresentJarsInOrder() throws Exception {
		List<String> expected = new ArrayList<String>();
		// Only three jars exist here; the list must hold exactly these absolute paths, in this
		// order.
		for (String libName : new String[] { "jmock-2.2.0.jar", "objenesis-1.0.jar", "hamcrest-library-1.1.jar" }) {
			expected.add(folder.newFile(libName).getAbsolutePath());
		}
		List<String> listed = new ArrayList<String>();
		for (IPath libPath : rewriter.getMockLibraryPaths(folder.getRoot().getPath())) {
			listed.add(libPath.toOSString());
		}
		assertEquals(expected, listed);
	}
}
