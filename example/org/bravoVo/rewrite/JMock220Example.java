// Example start: it does the part of the host plug-in, which runs only inside the Eclipse
// workbench, for one test class file and one library directory, and no more.
package org.bravoVo.rewrite;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.jface.text.Document;

public class JMock220Example {

	// args: <test class file> <library directory>
	public static void main(String[] args) throws Exception {
		System.out.print(rewriteClass(Files.readString(Paths.get(args[0]))));
		JMock220Rewriter rewriter = new JMock220Rewriter();
		System.out.println("valid library directory: " + rewriter.isValidMockLibDirectory(args[1]));
		for (IPath libPath : rewriter.getMockLibraryPaths(args[1])) {
			System.out.println(libPath.toOSString());
		}
	}

	/**
	 * Adds the JMock setup to the first type of source, prints the mock creation statement of
	 * each of its fields and returns the rewritten source.
	 */
	static String rewriteClass(String source) throws Exception {
		ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
		parser.setSource(source.toCharArray());
		CompilationUnit unit = (CompilationUnit) parser.createAST(null);
		AST ast = unit.getAST();
		ASTRewrite astRewrite = ASTRewrite.create(ast);
		ImportRewrite importRewrite = ImportRewrite.create(editorUnit(), false);
		TypeDeclaration type = (TypeDeclaration) unit.types().get(0);

		JMock220Rewriter rewriter = new JMock220Rewriter();
		rewriter.rewriteGlobalDefinitions(astRewrite, importRewrite, type);
		for (FieldDeclaration field : type.getFields()) {
			for (Object fragment : field.fragments()) {
				String name = ((VariableDeclarationFragment) fragment).getName().getIdentifier();
				Type copy = (Type) ASTNode.copySubtree(ast, field.getType());
				System.out.print(rewriter.buildMockObjectCreationStatement(ast, name, copy));
			}
		}

		ListRewrite imports = astRewrite.getListRewrite(unit, CompilationUnit.IMPORTS_PROPERTY);
		for (String name : importRewrite.getAddedImports()) {
			ImportDeclaration declaration = ast.newImportDeclaration();
			declaration.setOnDemand(name.endsWith(".*"));
			declaration.setName(ast.newName(name.replaceFirst("\\.\\*$", "")));
			imports.insertLast(declaration, null);
		}
		Document document = new Document(source);
		astRewrite.rewriteAST(document, null).apply(document);
		return document.get();
	}

	// The editor's compilation unit exists only in the workbench; addImport asks it for no more.
	private static ICompilationUnit editorUnit() {
		return (ICompilationUnit) Proxy.newProxyInstance(ICompilationUnit.class.getClassLoader(),
				new Class<?>[] { ICompilationUnit.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getParent": return proxy;
					case "getElementName": return "";
					default: throw new UnsupportedOperationException(method.getName());
					}
				});
	}
}
