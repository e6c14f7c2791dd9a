/*
 * KotlinDecl: a declaration-only Kotlin grammar. It recognises the file's package, imports and the
 * declarations (classes, objects, functions, properties, typealiases) of the top level and of class
 * bodies; function bodies, initialisers and anything else are skipped as balanced token runs.
 */
grammar KotlinDecl;

// ---------------------------------------------------------------- parser

kotlinFile
    : (annotationUsage | semi)* packageHeader? importList topLevelDeclaration* EOF
    ;

packageHeader
    : PACKAGE identifier semi*
    ;

importList
    : importHeader*
    ;

importHeader
    : IMPORT identifier (DOT MULT)? (AS simpleId)? semi*
    ;

topLevelDeclaration
    : classDeclaration
    | objectDeclaration
    | funDeclaration
    | propertyDeclaration
    | typealiasDeclaration
    | annotationUsage
    | semi
    | block
    | skipParens
    | skipToken
    ;

classDeclaration
    : modifier* classKind NL* simpleId typeParameters?
      (modifier* CONSTRUCTOR? valueParameters)?
      (NL* COLON NL* delegationSpecifiers)?
      (NL* classBody)?
    ;

classKind
    : CLASS
    | INTERFACE
    | FUN NL* INTERFACE
    ;

objectDeclaration
    : modifier* OBJECT (NL* simpleId)? (NL* COLON NL* delegationSpecifiers)? (NL* classBody)?
    ;

typealiasDeclaration
    : modifier* TYPEALIAS NL* simpleId typeParameters? NL* ASSIGN NL* typeReference
    ;

classBody
    : LBRACE classMember* RBRACE
    ;

classMember
    : classDeclaration
    | objectDeclaration
    | funDeclaration
    | propertyDeclaration
    | typealiasDeclaration
    | annotationUsage
    | semi
    | block
    | skipParens
    | skipToken
    ;

funDeclaration
    : modifier* FUN NL* typeParameters? NL* (simpleId typeArguments? QUEST? NL* DOT NL*)? simpleId
      typeParameters? valueParameters (NL* COLON NL* typeReference)? (NL* functionBody)?
    ;

functionBody
    : block
    | ASSIGN NL* restOfLine
    ;

valueParameters
    : skipParens
    ;

propertyDeclaration
    : modifier* (VAL | VAR) NL* typeParameters? NL* (typeReference NL* DOT NL*)? simpleId
      (NL* COLON NL* typeReference)? (NL* (ASSIGN | BY) NL* restOfLine)?
    ;

modifier
    : annotationUsage
    | PUBLIC | PRIVATE | PROTECTED | INTERNAL
    | ABSTRACT | FINAL | OPEN | OVERRIDE | SEALED | DATA | ENUM | ANNOTATION_KW | INNER | VALUE | COMPANION
    | INLINE | NOINLINE | CROSSINLINE | SUSPEND | OPERATOR | INFIX | TAILREC | EXTERNAL | CONST | LATEINIT
    | EXPECT | ACTUAL | VARARG | REIFIED
    ;

annotationUsage
    : AT simpleId (COLON simpleId)? (DOT simpleId)* typeArguments? skipParens?
    ;

typeReference
    : SUSPEND? (skipParens | simpleId typeArguments? (DOT simpleId typeArguments?)*) QUEST? (NL* ARROW NL* typeReference)?
    ;

delegationSpecifiers
    : delegationSpecifier (NL* COMMA NL* delegationSpecifier)*
    ;

delegationSpecifier
    : typeReference skipParens? (NL* BY NL* simpleId)?
    ;

typeParameters
    : skipAngles
    ;

typeArguments
    : skipAngles
    ;

identifier
    : simpleId (DOT simpleId)*
    ;

block
    : LBRACE blockContent* RBRACE
    ;

blockContent
    : block
    | ~(LBRACE | RBRACE)
    ;

skipToken
    : ~(LBRACE | RBRACE | LPAREN | RPAREN | NL | SEMICOLON | CLASS | INTERFACE | FUN | OBJECT | VAL | VAR | TYPEALIAS)
    ;

skipParens
    : LPAREN (skipParens | ~(LPAREN | RPAREN))* RPAREN
    ;

skipAngles
    : LANGLE (skipAngles | ~(LANGLE | RANGLE | LBRACE | RBRACE | SEMICOLON))* RANGLE
    ;

restOfLine
    : (skipParens | block | ~(NL | SEMICOLON | LBRACE | RBRACE | LPAREN | RPAREN))*
    ;

semi
    : SEMICOLON
    | NL
    ;

simpleId
    : Identifier
    | softKeyword
    ;

softKeyword
    : PUBLIC | PRIVATE | PROTECTED | INTERNAL
    | ABSTRACT | FINAL | OPEN | OVERRIDE | SEALED | DATA | ENUM | ANNOTATION_KW | INNER | VALUE | COMPANION
    | INLINE | NOINLINE | CROSSINLINE | SUSPEND | OPERATOR | INFIX | TAILREC | EXTERNAL | CONST | LATEINIT
    | EXPECT | ACTUAL | VARARG | REIFIED | BY | CONSTRUCTOR | IMPORT | PACKAGE
    ;

// ---------------------------------------------------------------- lexer

PACKAGE       : 'package' ;
IMPORT        : 'import' ;
CLASS         : 'class' ;
INTERFACE     : 'interface' ;
FUN           : 'fun' ;
OBJECT        : 'object' ;
VAL           : 'val' ;
VAR           : 'var' ;
TYPEALIAS     : 'typealias' ;
AS            : 'as' ;
BY            : 'by' ;
CONSTRUCTOR   : 'constructor' ;
PUBLIC        : 'public' ;
PRIVATE       : 'private' ;
PROTECTED     : 'protected' ;
INTERNAL      : 'internal' ;
ABSTRACT      : 'abstract' ;
FINAL         : 'final' ;
OPEN          : 'open' ;
OVERRIDE      : 'override' ;
SEALED        : 'sealed' ;
DATA          : 'data' ;
ENUM          : 'enum' ;
ANNOTATION_KW : 'annotation' ;
INNER         : 'inner' ;
VALUE         : 'value' ;
COMPANION     : 'companion' ;
INLINE        : 'inline' ;
NOINLINE      : 'noinline' ;
CROSSINLINE   : 'crossinline' ;
SUSPEND       : 'suspend' ;
OPERATOR      : 'operator' ;
INFIX         : 'infix' ;
TAILREC       : 'tailrec' ;
EXTERNAL      : 'external' ;
CONST         : 'const' ;
LATEINIT      : 'lateinit' ;
EXPECT        : 'expect' ;
ACTUAL        : 'actual' ;
VARARG        : 'vararg' ;
REIFIED       : 'reified' ;

LBRACE    : '{' ;
RBRACE    : '}' ;
LPAREN    : '(' ;
RPAREN    : ')' ;
LANGLE    : '<' ;
RANGLE    : '>' ;
ARROW     : '->' ;
DOT       : '.' ;
COMMA     : ',' ;
COLON     : ':' ;
SEMICOLON : ';' ;
ASSIGN    : '=' ;
AT        : '@' ;
QUEST     : '?' ;
MULT      : '*' ;

RawString  : '"""' .*? '"""' '"'* ;
StringLit  : '"' StringChar* '"' ;
CharLit    : '\'' ('\\' ~[\r\n] ~['\r\n]* | ~['\\\r\n]) '\'' ;
NumberLit  : [0-9] [0-9a-zA-Z_]* ('.' [0-9] [0-9a-zA-Z_]*)? ;

Identifier
    : [\p{L}_] [\p{L}\p{Nd}_]*
    | '`' ~[`\r\n]+ '`'
    ;

LineComment  : '//' ~[\r\n]* -> skip ;
BlockComment : '/*' (BlockComment | .)*? '*/' -> skip ;
WS           : [ \t\f\u00A0\uFEFF]+ -> skip ;
NL           : '\r'? '\n' | '\r' ;

OTHER : . ;

fragment StringChar
    : '\\' .
    | '${' TemplateContent* '}'
    | '$' ~'{'
    | ~["\\$\r\n]
    ;

fragment TemplateContent
    : StringLit
    | '{' TemplateContent* '}'
    | ~[{}"]
    ;
