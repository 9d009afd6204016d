/*
 * Adds JMock support to a JUnit 4 test class through JDT AST rewrites, and builds the statements
 * that create mock objects. rewriteGlobalDefinitions stores the AST, ASTRewrite and ImportRewrite
 * in fields, then adds the imports, the RunWith(JMock.class) annotation and a private Mockery
 * field named context. The private helpers read those fields, so they work only after
 * rewriteGlobalDefinitions has run. buildMockObjectCreationStatement instead takes its AST as a
 * parameter, and the statement it returns refers to that context field. A separate pair of methods
 * checks a directory for a fixed list of library jars and turns the jars it finds into paths.
 */
package org.bravoVo.rewrite;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.createMockObjects.mockFrameworkIf.IMockRewriter;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeLiteral;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;

public class JMock220Rewriter implements IMockRewriter {
	
	/**
	 * Set on every rewriteGlobalDefinitions call; the helpers that add the field, annotation and
	 * imports read these fields instead of taking parameters.
	 */
	private AST ast;
	private ASTRewrite astRewrite;
	private ImportRewrite importRewrite;
	
	/*
	 * adds:
	 * 	RunWith(JMock.class) to class declaration
	 *  add jmock context field:
	 *  	private Mockery context = new JUnit4Mockery( )
	 * 				{{
	 * 					setImposteriser( ClassImposteriser.INSTANCE );
	 *				}};
	 *				
	 * add import for jmock stuff:
	 * 		org.jmock.Expectations;
		 	org.jmock.Mockery;
		 	org.jmock.Expectations;
		 	org.jmock.integration.junit4.JMock;
		 	org.jmock.lib.legacy.ClassImposteriser;
		 	org.junit.runner.RunWith;
	 */
	
	public void rewriteGlobalDefinitions(ASTRewrite astRewrite, ImportRewrite importRewrite, TypeDeclaration node ) {
		this.ast = node.getAST();
		this.astRewrite = astRewrite;
		this.importRewrite = importRewrite;
		
		addJmockImports();
		
		addRunWithAnnotation(node);
		
		addJunit4MockeryField( node );
	}

	
	private void addJmockImports() {
			// make sure all jmock imports are set
		importRewrite.addImport("org.jmock.*");
		importRewrite.addImport("org.jmock.integration.junit4.*");
		importRewrite.addImport("org.jmock.lib.legacy.ClassImposteriser");
		importRewrite.addImport("org.junit.runner.RunWith");
	}
	
	private void addRunWithAnnotation(TypeDeclaration node) {
		SingleMemberAnnotation annotation = ast.newSingleMemberAnnotation();
		annotation.setTypeName(ast.newSimpleName("RunWith"));
			TypeLiteral typeLiteral = ast.newTypeLiteral();
			typeLiteral.setType( ast.newSimpleType( ast.newSimpleName("JMock")));
		annotation.setValue(typeLiteral);
		
		// Annotations sit in the same modifiers list as keywords such as public, so the new
		// annotation goes into that list.
		ListRewrite lrw = astRewrite.getListRewrite(node, TypeDeclaration.MODIFIERS2_PROPERTY);
		insertAsLastAnnotation(lrw, annotation);

	}

	/*
	 * private Mockery context = new JUnit4Mockery( )
	 * 				{{
	 * 					setImposteriser( ClassImposteriser.INSTANCE );
	 *				}};
	 */
	private void addJunit4MockeryField( TypeDeclaration node ) {
		
		// fragment
		VariableDeclarationFragment	varFrag = ast.newVariableDeclarationFragment();
			varFrag.setName(ast.newSimpleName("context"));
			
		// class instance creation
	    ClassInstanceCreation mockeryCreation = ast.newClassInstanceCreation();
	    	mockeryCreation.setType(ast.newSimpleType(ast.newSimpleName("JUnit4Mockery")));
	    	
	    // anonymous class declaration
	    AnonymousClassDeclaration anoClDecl = ast.newAnonymousClassDeclaration();
	    
		// The anonymous class body holds this instance initializer, which gives the double-brace
		// form new JUnit4Mockery() {{ ... }}.
		Initializer anoInit = ast.newInitializer();
		
		Block anoInitBlock = ast.newBlock();
		anoInit.setBody(anoInitBlock);
		
		// add setImposteriser Expression statement to block
		MethodInvocation methInv = ast.newMethodInvocation();
		// The statement wraps the invocation before the name and argument are set; AST nodes can
		// still be changed after they are wrapped.
		ExpressionStatement exprSt = ast.newExpressionStatement(methInv);
		
			methInv.setName(ast.newSimpleName("setImposteriser"));
			
			QualifiedName qualName = ast.newQualifiedName(ast.newSimpleName("ClassImposteriser"), ast.newSimpleName("INSTANCE"));
			methInv.arguments().add(qualName);
		
		// build components
		anoInitBlock.statements().add(exprSt);
	    anoClDecl.bodyDeclarations().add(anoInit);
	    // Attaching the anonymous class makes the creation expression carry the body with the
	    // initializer.
	    mockeryCreation.setAnonymousClassDeclaration(anoClDecl);
	    varFrag.setInitializer( mockeryCreation );

		FieldDeclaration contextField = createFieldDeclarationWithVarDeclFrag(
				ast.newSimpleType( ast.newSimpleName("Mockery") ),
				varFrag, Modifier.ModifierKeyword.PRIVATE_KEYWORD);
		
		ListRewrite lrw = astRewrite.getListRewrite(node, TypeDeclaration.BODY_DECLARATIONS_PROPERTY);
		// insertFirst makes the context field the first member of the class, ahead of any existing
		// fields or methods.
		lrw.insertFirst(contextField, null);

   
	}
	
	/**
	 * All nodes here, the assignment included, come from the ast parameter, whatever ran before.
	 * varType must have no parent yet, since JDT will not reparent a node.
	 */
	public Statement buildMockObjectCreationStatement(AST ast, String varName, Type varType) {
		// Builds context.mock(VarType.class), so it depends on the field named context that
		// addJunit4MockeryField adds. For varName foo and type Foo the result is foo =
		// context.mock(Foo.class);
		MethodInvocation mockMethInv = ast.newMethodInvocation();
		mockMethInv.setName(ast.newSimpleName("mock"));
		mockMethInv.setExpression( ast.newSimpleName("context") );
		
		TypeLiteral mockTypeLit = ast.newTypeLiteral();
		mockTypeLit.setType(varType);
		mockMethInv.arguments().add(mockTypeLit);

		return createExpressionStatementWithAssignment(ast.newSimpleName(varName), mockMethInv);
	}

	/**
	 * Both library checks walk this array in order; getMockLibraryPaths returns its paths in this
	 * same order.
	 */
	static final String[] jMock220Libraries = {
		"jmock-2.2.0.jar",
		"jmock-junit4-2.2.0.jar",
		"jmock-legacy-2.2.0.jar",
		"cglib-nodep-2.1_3.jar",
		"objenesis-1.0.jar",
		"hamcrest-core-1.1.jar",
		"hamcrest-library-1.1.jar"
	};

	/**
	 * Each name is a file inside the directory path. The check returns false at the first missing
	 * file.
	 */
	public boolean isValidMockLibDirectory( String path ) {
		for ( String libName : jMock220Libraries ) {
			File file = new File( path, libName);
			if ( !file.exists() ) {
				return false; // no mock framework library
			}
		}
		return true;
	}
	
	/**
	 * Unlike isValidMockLibDirectory, this skips jars that are absent, so the list can be shorter
	 * than the array or empty, and it does not report which jars are absent.
	 */
	public List<IPath> getMockLibraryPaths( String path ) {
		List<IPath> mockLibPaths = new ArrayList<IPath>();
		for ( String libName : jMock220Libraries ) {
			File file = new File( path, libName);
				if ( file.exists() ) {
					mockLibPaths.add(Path.fromOSString(file.getAbsolutePath()));
				}
		}
		return mockLibPaths;
	}

    protected void insertAsLastAnnotation(ListRewrite lrw, Annotation annotation) {
    	Annotation lastAnnotation = null;
    	
    		// get rewritten list; it contains all modifiers AND annotations,
    		//	including those inserted but not yet applied
    	List rewriteList = lrw.getRewrittenList();
		
    	// After the loop, lastAnnotation holds the final annotation in the list, even if keywords
    	// come between annotations.
    	for (Object o : rewriteList ) {
    		if ( o instanceof Annotation ) {
    			lastAnnotation = (Annotation)o;
    		}
    	}
		// If the modifiers are [public, final], there is no annotation, so the new one goes first:
		// [@RunWith(JMock.class), public, final]. If they are [@Ignore, public], it goes after
		// @Ignore and before public.
		if ( lastAnnotation == null ) {
			lrw.insertFirst(annotation, null);
		}
		else {
			lrw.insertAfter(annotation, lastAnnotation, null);
		}
    }

	
    protected FieldDeclaration createFieldDeclarationWithVarDeclFrag(
    		Type type, VariableDeclarationFragment varDeclFragment, Modifier.ModifierKeyword... keyWords ) 
    {
    	// This uses the ast field, not a parameter, so the fragment and type must come from the
    	// AST that rewriteGlobalDefinitions stored.
    	FieldDeclaration field = ast.newFieldDeclaration(varDeclFragment);
    	field.setType(type);
		List<Modifier> modifiers = field.modifiers();
		// Each keyword adds one modifier in the order given; with no keywords the field has no
		// modifiers.
		for ( Modifier.ModifierKeyword kw : keyWords ) {
			modifiers.add(ast.newModifier(kw));
		}
		return field;
    }

    protected ExpressionStatement createExpressionStatementWithAssignment( Expression leftHandSide, Expression rightHandSide) {
    	// The AST is taken from the left-hand side, so the right-hand side must belong to the same
    	// AST; JDT rejects nodes from a different AST.
    	AST ast = leftHandSide.getAST();
    	Assignment assignment = ast.newAssignment();

    	assignment.setLeftHandSide(leftHandSide);
    	assignment.setRightHandSide(rightHandSide);
    	
    	return ast.newExpressionStatement(assignment);
	}

}
