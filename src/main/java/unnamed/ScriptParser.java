package unnamed;

import dpdl.dpdlDpdlEngine.DpdlEngine;
import dpdl.dpdlDpdlEngine.DpdlErrorReporter;
import dpdl.dpdlDpdlEngine.DpdlInterface;
import dpdl.dpdlDpdlEngine.DpdlInterpreter;
import dpdl.dpdlDpdlEngine.DpdlRuntime;
import dpdl.dpdlDpdlEngine.DpdlRuntimeSettings;
import dpdl.dpdlDpdlEngine.DpdlSelection;
import dpdl.dpdlDpdlEngine.Type;
import dpdl.dpdlDpdlEngine.DpdlDataStore;
import dpdl.dpdlLogging.DpdlLogger;

import java.io.ByteArrayInputStream;
import java.util.Vector;

/**
 * Parses a Dpdl script. It reads the header settings first, then data structures, chunks,
 * metadata, interfaces and embedded code, filling model and handler.
 */
public final class ScriptParser extends DpdlRuntimeSettings {
    public DpdlDataStore model;
    public DpdlInterface handler;
    /**
     * settings and tokens are static, so constructing or parsing with one instance replaces them
     * for every instance.
     */
    private static DpdlRuntime settings;
    private DpdlEngine engine = null;
    private DpdlInterpreter interpreter = null;
    private static TokenSource tokens;
    private ByteArrayInputStream scripts;
    private boolean errorFlag = false;
    private boolean strict;

    public ScriptParser(boolean strict, DpdlEngine context, DpdlRuntime settings) {
        this.strict = strict;
        this.engine = context;
        ScriptParser.settings = settings;
        this.model = new DpdlDataStore();
        new DpdlRuntimeSettings();
        new DpdlErrorReporter();
        DpdlRuntime runtime = new DpdlRuntime();
        this.handler = new DpdlInterface(this, runtime);
    }

    public final boolean parse(byte[] scriptBytes) {
        this.errorFlag = false;
        StringBuffer buffer = new StringBuffer();

        try {
            this.scripts = new ByteArrayInputStream(scriptBytes);
            buffer = new StringBuffer();

            int c;
            // Each byte becomes one char, so multi-byte text is not decoded. Null input is only
            // logged and leaves the buffer empty.
            while((c = this.scripts.read()) != -1) {
                buffer.append((char)c);
            }
        } catch (Exception e) {
            DpdlLogger.log("unable to load Dpdl-script...");
        }

        ScriptParser.tokens = new TokenSource(buffer.toString());
        TokenSource tokenSource = ScriptParser.tokens;
        ScriptParser scriptParser = this;
        boolean chklvl = true;

        // read the header settings until the runtime reports them complete
        while(chklvl) {
            // Header tokens that match no keyword are skipped one at a time until the runtime
            // reports it is ready.
            String tok;
            if ((tok = tokenSource.nextToken()).equals(moduleKeyword)) {
                DpdlRuntime.setActiveModule(tokenSource.nextToken());
            } else if (tok.equals(moduleIdKeyword)) {
                DpdlRuntime.setModuleID(tokenSource.nextToken());
            } else if (tok.equals(modeKeyword)) {
                // A mode value that is neither known keyword is consumed, and the default mode is
                // used instead.
                if ((tok = tokenSource.nextToken()).equals(secondaryModeKeyword)) {
                    settings.setMode(tokenSource.nextToken());
                } else if (tok.equals(defaultModeKeyword)) {
                    settings.setMode(tokenSource.nextToken());
                } else {
                    settings.setMode(defaultModeKeyword);
                }
            } else if (tok.equals(versionKeyword)) {
                settings.setScriptVersion(tokenSource.nextToken());
            }

            if (DpdlRuntime.isOK()) {
                chklvl = false;
            }
        }

        scriptParser.errorFlag = false;
        boolean parsed;
        // The script body is parsed only when the runtime asks for a reload. Otherwise the runtime
        // is flushed and false is returned.
        if (DpdlRuntime.needsParsing) {
            DpdlRuntime.flushRuntime();
            DpdlLogger.log("dpdl-script need to be parsed && the Dpdl-Engine rebooted...");
            DpdlLogger.log("please wait...");
            TokenSource tokens = ScriptParser.tokens;
            scriptParser = this;
            scriptParser.handler.applyConfig();
            scriptParser.model.resetCounters();
            scriptParser.errorFlag = false;

            while(tokens.hasMoreElements()) {
                // Values with no case here, such as 1, consume only the classified token.
                switch(classify(tokens.nextToken())) {
                    case 0: {
                        String tok = tokens.nextToken();
                        scriptParser.model.createDataStructure(tok);
                        // In non-strict mode, the token after the structure name is always
                        // consumed, even when it is not the data source keyword.
                        if (!scriptParser.strict && tokens.nextToken().equals(dataSourceKeyword)) {
                            tok = tokens.nextToken();
                            scriptParser.model.mapDataSource(tok);
                        }
                        break;
                    }
                    case 2: {
                        String tok = tokens.nextToken();
                        scriptParser.model.createChunk(tok);
                        int index = scriptParser.model.getLastIndex();
                        tok = tokens.nextToken();
                        // Keeps everything but the first character and the last two, so "(512);"
                        // gives 512.
                        scriptParser.model.chunks[index].maxStorage = Integer.parseInt(tok.substring(1, tok.length() - 2));

                        String tag;
                        // The option block is optional. When present, the token after it becomes
                        // the next tag.
                        if ((tag = tokens.nextToken()).equals(optionKeyword)) {
                            if (tokens.nextToken().equals(optimizeKeyword)) {
                                tok = tokens.nextToken();
                                String algorithmType = tokens.nextToken();
                                String huffmanCoding = tokens.nextToken();
                                scriptParser.model.chunks[index].optimize(tok, algorithmType, huffmanCoding);
                            }

                            tag = tokens.nextToken();
                        }

                        tok = tag;
                        // A declared size sets usedSize directly and marks the chunk flushed. That
                        // stops the per-variable additions to usedSize below.
                        if (scriptParser.removePrefix(tag).equals(sizeKeyword) && tokens.nextToken().equals(assignKeyword)) {
                            scriptParser.model.chunks[index].usedSize = Integer.parseInt(trimLastChar(tokens.nextToken()));
                            scriptParser.model.chunks[index].flushed = true;
                            tok = tokens.nextToken();
                        }

                        if (scriptParser.removePrefix(tok).equals(contentKeyword)) {
                            if (tokens.nextToken().equals(openKeyword)) {
                                int size = 0;
                                // "%" only seeds the loop. Tokens come in pairs of a name and a
                                // separator, and either being closeKeyword ends the list. For
                                // example "a , b , c" then closeKeyword gives size 3.
                                String name = "%";
                                Vector names = new Vector();

                                while(!name.equals(closeKeyword)) {
                                    if (!(tag = tokens.nextToken()).equals(",") && !tag.equals(closeKeyword)) {
                                        String var = tag;
                                        names.addElement(new String(var));
                                        ++size;
                                    }

                                    if (tag.equals(closeKeyword)) {
                                        break;
                                    }

                                    name = tokens.nextToken();
                                }

                                scriptParser.model.chunks[index].varCount = size;
                                scriptParser.model.chunks[index].setVarNames(names);
                            }
                        } else {
                            // Without a content declaration, varCount stays as it was, and the
                            // loop below uses it unchanged.
                            DpdlErrorReporter.printErrorAtLine("CHUNK content not declared", 4);
                        }

                        // Definitions must follow the declared name order. On a mismatch, only the
                        // name token is consumed for that position.
                        for(int k = 0; k < scriptParser.model.chunks[index].varCount; ++k) {
                            String var;
                            if ((var = scriptParser.removePrefix(tokens.nextToken())).equals(scriptParser.model.chunks[index].varNames[k])) {
                                boolean tagged;
                                // Tokens shorter than three characters throw
                                // StringIndexOutOfBoundsException here.
                                if ((tagged = (tag = tokens.nextToken()).substring(0, 3).equals("TAG")) == true) {
                                    scriptParser.model.chunks[index].ready = false;
                                    scriptParser.model.chunks[index].varPresent[k] = true;
                                    // The kind is the low 8 bits of the hash of the text between
                                    // "TAG" plus one character and the last character. "TAG(x)"
                                    // hashes "x", so distinct tags can share a kind.
                                    scriptParser.model.chunks[index].varKinds[k] = (byte)tag.substring(4, tag.length() - 1).hashCode();
                                    // An unflushed chunk counts one extra unit for each tagged
                                    // variable.
                                    if (!scriptParser.model.chunks[index].flushed) {
                                        ++scriptParser.model.chunks[index].usedSize;
                                    }

                                    tag = tokens.nextToken();
                                    if (tag.equals(nameKeyword)) {
                                        tag = tokens.nextToken();
                                        scriptParser.declareContent(tag, index, k);
                                        Type type = new Type(unquote(tag));
                                        scriptParser.model.chunks[index].setKeyField(type.type_, scriptParser.model.chunks[index].varNames[k], k);
                                    } else {
                                        scriptParser.declareContent(tag, index, k);
                                    }
                                } else {
                                    scriptParser.model.chunks[index].varPresent[k] = false;
                                    scriptParser.declareContent(tag, index, k);
                                }

                                // Unflushed chunks grow usedSize and keep totalSize equal to it.
                                // Two tagged variables sized 4 and 6 give 1+4+1+6 = 12. Flushed
                                // chunks only grow totalSize.
                                if (tokens.nextToken().equals(assignKeyword)) {
                                    scriptParser.model.chunks[index].varSizes[k] = Integer.parseInt(trimLastChar(tokens.nextToken()));
                                    if (!scriptParser.model.chunks[index].flushed) {
                                        scriptParser.model.chunks[index].usedSize += scriptParser.model.chunks[index].varSizes[k];
                                        scriptParser.model.chunks[index].totalSize = scriptParser.model.chunks[index].usedSize;
                                    } else {
                                        scriptParser.model.chunks[index].totalSize += scriptParser.model.chunks[index].varSizes[k];
                                    }
                                } else {
                                    DpdlErrorReporter.printErrorAtLine("no assignment to chunk content", 4);
                                }
                            } else {
                                DpdlErrorReporter.printErrorAtLine("not ordered content definitions", 4);
                            }
                        }
                        break;
                    }
                    case 3: {
                        boolean lvlok = true;

                        // Each metadata item consumes two more tokens, and logging is enabled when
                        // the second equals enableKeyword. Unknown items consume nothing more. The
                        // block ends at closeKeyword.
                        while(lvlok) {
                            String op = tokens.nextToken();
                            if (op.equals(closeKeyword)) {
                                lvlok = false;
                                continue;
                            }

                            switch(classifyItem(op)) {
                                case 0:
                                    tokens.nextToken();
                                    if (tokens.nextToken().equals(enableKeyword)) {
                                        DpdlDataStore.logMetadata(op);
                                    }
                                    break;
                                case 1:
                                    tokens.nextToken();
                                    if (tokens.nextToken().equals(enableKeyword)) {
                                        DpdlDataStore.logMetadata(op);
                                    }
                                    break;
                                case 2:
                                    tokens.nextToken();
                                    if (tokens.nextToken().equals(enableKeyword)) {
                                        DpdlDataStore.logMetadata(op);
                                    }
                                    break;
                                case 3:
                                    tokens.nextToken();
                                    if (tokens.nextToken().equals(enableKeyword)) {
                                        DpdlDataStore.logMetadata(op);
                                    }
                                    break;
                                case 4:
                                    tokens.nextToken();
                                    if (tokens.nextToken().equals(enableKeyword)) {
                                        DpdlDataStore.logMetadata(op);
                                    }
                                    break;
                                case 5:
                                    tokens.nextToken();
                                    if (tokens.nextToken().equals(enableKeyword)) {
                                        DpdlDataStore.logMetadata(op);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    case 4: {
                        boolean lvlok = false;
                        String type;
                        String action = type = tokens.nextToken();
                        String tok = tokens.nextToken();
                        // For noneKeyword, both tokens are consumed and parsing moves on to the
                        // next section.
                        if (type.equals(noneKeyword)) {
                            continue;
                        }

                        // A named scope reads the scope name from the next token. The anonymous
                        // branch reads and discards that token.
                        if (action.equals(interfaceKeyword) && tok.equals(namedScopeKeyword)) {
                            tok = tokens.nextToken();
                            scriptParser.handler.setScope(tok);
                            tok = tokens.nextToken();
                            if (tok.equals(selectKeyword)) {
                                tok = tokens.nextToken();
                                if (tok.equals(DpdlSelection.selectionName)) {
                                    tok = DpdlSelection.selectionName;
                                    DpdlInterface.logInterfaceLoaded();
                                }
                            }

                            lvlok = true;

                            // Tokens up to closeKeyword that are not entryKeyword are dropped.
                            // parseEntries consumes the entry tokens itself.
                            while(lvlok) {
                                type = tokens.nextToken();
                                if (type.equals(entryKeyword)) {
                                    scriptParser.handler.parseEntries(tokens, namedScopeKeyword);
                                }

                                if (type.equals(closeKeyword)) {
                                    lvlok = false;
                                }
                            }
                        } else if (action.equals(interfaceKeyword) && tok.equals(anonymousScopeKeyword)) {
                            tok = tokens.nextToken();
                            tok = tokens.nextToken();
                            if (tok.equals(selectKeyword)) {
                                tok = tokens.nextToken();
                                if (tok.equals(DpdlSelection.selectionName)) {
                                    tok = DpdlSelection.selectionName;
                                    DpdlInterface.logInterfaceLoaded();
                                }
                            }

                            lvlok = true;

                            while(lvlok) {
                                type = tokens.nextToken();
                                if (type.equals(entryKeyword)) {
                                    scriptParser.handler.parseEntries(tokens, anonymousScopeKeyword);
                                }

                                if (type.equals(closeKeyword)) {
                                    lvlok = false;
                                }
                            }
                        }
                        break;
                    }
                    case 5: {
                        boolean lvlok;
                        String tok = tokens.nextToken();
                        // Only the DPDL_Script class is run. Anything else is logged as an error.
                        if (!tok.equals("DPDL_Script")) {
                            LogDpdlMsg("undefined scripting class...", 3);
                            lvlok = false;
                        } else {
                            // One interpreter is created on first use and reused for later
                            // embedded blocks in this parser.
                            if (scriptParser.interpreter == null) {
                                scriptParser.interpreter = new DpdlInterpreter(scriptParser.engine);
                            }

                            tok = tokens.nextToken();
                            if (tok.equals("OnInit()") && scriptParser.interpreter != null) {
                                tokens.nextToken();
                                String x = "";
                                String type = "null";

                                // collect the embedded code line by line, "nl" ends a line
                                while(!type.equals(closeKeyword)) {
                                    String tag = tokens.nextToken();
                                    type = tag;
                                    if (!tag.equals(closeKeyword)) {
                                        if (!tag.equals("nl")) {
                                            // Tokens are joined with single spaces, and "nl" ends
                                            // a line. Text after the last "nl" before closeKeyword
                                            // is never added.
                                            x = x + tag + " ";
                                        } else {
                                            x = x.trim();
                                            if (x.startsWith("include")) {
                                                // Drops nine leading and two trailing characters, so
                                                // include("f.dp") becomes f.dp.
                                                x = x.substring(9, x.length() - 2);
                                                scriptParser.interpreter.includeFile(x, "");
                                            } else {
                                                scriptParser.interpreter.addLine(x);
                                            }

                                            x = "";
                                        }
                                    }
                                }

                                if (scriptParser.interpreter == null) {
                                    LogDpdlMsg("Couldn't access Scripting plugin", 3);
                                    lvlok = false;
                                } else {
                                    // All collected lines run only after the block's closeKeyword
                                    // has been read.
                                    scriptParser.interpreter.executeAll();
                                    LogDpdlMsg("finished running embedded code", 3);
                                    lvlok = true;
                                }
                            } else {
                                lvlok = true;
                            }
                        }

                        if (!lvlok) {
                            LogDpdlMsg("unable to execute embedded code...Error:", 3);
                        } else {
                            LogDpdlMsg("Status OK", 3);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            // Extensions and chunk specs are loaded only after the whole body has been consumed.
            scriptParser.model.passChunksToProperties();
            scriptParser.handler.loadChunkSpecs(scriptParser.model.getChunks());
            parsed = true;
        } else {
            DpdlRuntime.flushRuntime();
            parsed = false;
        }

        return parsed;
    }

    /**
     * Strips the last created chunk's name plus one separator character, so "C1.size" becomes
     * "size". Shorter tokens throw StringIndexOutOfBoundsException.
     */
    private String removePrefix(String prefix) {
        String s = prefix;
        prefix = prefix.substring(this.model.chunks[this.model.getLastIndex()].chunkName.length() + 1, s.length());
        return prefix;
    }

    /**
     * "16;" becomes "16". An empty string throws StringIndexOutOfBoundsException.
     */
    private static String trimLastChar(String s) {
        int size = s.length();
        s = s.substring(0, size - 1);
        return s;
    }

    /**
     * "\"int\"" becomes "int". Strings under two characters throw StringIndexOutOfBoundsException.
     */
    private static String unquote(String s) {
        int size = s.length();
        s = s.substring(1, size - 1);
        return s;
    }

    /**
     * Stores the type for variable indexMin of chunk indexMax and registers its entry. varNames
     * must already be set for that index.
     */
    private void declareContent(String typeStr, int indexMax, int indexMin) {
        Type type = new Type(unquote(typeStr));
        this.model.chunks[indexMax].varTypes[indexMin] = type;
        this.model.chunks[indexMax].addIndexedEntry(indexMin, this.model.chunks[indexMax].varTypes[indexMin].type_, this.model.chunks[indexMax].varNames[indexMin]);
    }
}
