/*
 * Parses a script given as raw bytes into the data store, the interface handler and an
 * embedded-code interpreter. The bytes become one string, which a TokenSource held in a static
 * field splits into tokens. A header loop applies module, module id, mode and version settings
 * until DpdlRuntime reports them complete. The body is parsed only when DpdlRuntime.needsParsing
 * is set: the runtime is flushed, the handler and model are reset, and each top-level token is
 * dispatched by classify to code for data structures, chunks, metadata switches, interfaces and
 * embedded code. All of that code reads further tokens from the same source in strict order. parse
 * returns whether the body was parsed.
 */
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

public final class ScriptParser extends DpdlRuntimeSettings {
    /**
     * Receives data structures and chunks. Chunks are addressed through getLastIndex, so each
     * chunk's fields are filled right after createChunk.
     */
    public DpdlDataStore model;
    public DpdlInterface handler;
    /**
     * Static, so every instance uses the settings of the most recently constructed parser.
     */
    private static DpdlRuntime settings;
    private DpdlEngine engine = null;
    /**
     * Created on the first embedded-code block and reused by later blocks of this instance.
     */
    private DpdlInterpreter interpreter = null;
    /**
     * Static token source shared by all instances. Each parse replaces it, and the body loop
     * continues from where the header loop stopped.
     */
    private static TokenSource tokens;
    private ByteArrayInputStream scripts;
    private boolean errorFlag = false;
    /**
     * In strict mode a data-structure declaration reads no data-source clause.
     */
    private boolean strict;

    public ScriptParser(boolean strict, DpdlEngine engine, DpdlRuntime settings) {
        this.strict = strict;
        this.engine = engine;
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
            // Each byte becomes one char of the same value, from 0 to 255, so multi-byte
            // characters are not decoded.
            while((c = this.scripts.read()) != -1) {
                buffer.append((char)c);
            }
        } catch (Exception e) {
            DpdlLogger.log("unable to load Dpdl-script...");
        }

        ScriptParser.tokens = new TokenSource(buffer.toString());
        TokenSource tokenSource = ScriptParser.tokens;
        boolean readingHeader = true;

        // read the header settings until the runtime reports them complete
        while(readingHeader) {
            String tok;
            // Unrecognised header tokens are skipped, and each pass consumes at least one token.
            if ((tok = tokenSource.nextToken()).equals(moduleKeyword)) {
                DpdlRuntime.setActiveModule(tokenSource.nextToken());
            } else if (tok.equals(moduleIdKeyword)) {
                DpdlRuntime.setModuleID(tokenSource.nextToken());
            } else if (tok.equals(modeKeyword)) {
                // After the mode keyword, a secondary or default mode keyword is followed by the
                // mode value. Any other token selects the default mode and is itself consumed.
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

            // The header ends as soon as the runtime reports its settings complete, which is
            // checked after every token.
            if (DpdlRuntime.isOK()) {
                readingHeader = false;
            }
        }

        this.errorFlag = false;
        boolean parsed;
        // Without needsParsing the body is not read and the runtime is flushed, so parse returns
        // false.
        if (DpdlRuntime.needsParsing) {
            DpdlRuntime.flushRuntime();
            DpdlLogger.log("dpdl-script need to be parsed && the Dpdl-Engine rebooted...");
            DpdlLogger.log("please wait...");
            TokenSource tokens = ScriptParser.tokens;
            this.handler.reset();
            this.model.resetCounters();
            this.errorFlag = false;

            // Each iteration consumes one top-level token, and the case bodies consume the rest of
            // their construct. A construct that reads too few or too many tokens shifts every
            // later one.
            while(tokens.hasMoreElements()) {
                switch(classify(tokens.nextToken())) {
                    case 0: {
                        // In non-strict mode the token after the name is consumed in every case,
                        // and the following token is mapped as the source only when that token is
                        // the data-source keyword.
                        String tok = tokens.nextToken();
                        this.model.createDataStructure(tok);
                        if (!this.strict && tokens.nextToken().equals(dataSourceKeyword)) {
                            tok = tokens.nextToken();
                            this.model.mapDataSource(tok);
                        }
                        break;
                    }
                    case 2: {
                        // createChunk appends a chunk, and getLastIndex then gives its slot, which
                        // removePrefix also relies on.
                        String tok = tokens.nextToken();
                        this.model.createChunk(tok);
                        int index = this.model.getLastIndex();
                        tok = tokens.nextToken();
                        // Drops the first character and the last two before parsing; for example,
                        // the token "(512);" gives 512.
                        this.model.chunks[index].maxStorage = Integer.parseInt(tok.substring(1, tok.length() - 2));

                        String tag;
                        // An optional option clause. When it is followed by the optimize keyword,
                        // three tokens give the optimizer settings; either way, the token after
                        // the clause is read as the next tag.
                        if ((tag = tokens.nextToken()).equals(optionKeyword)) {
                            if (tokens.nextToken().equals(optimizeKeyword)) {
                                tok = tokens.nextToken();
                                String algorithmType = tokens.nextToken();
                                String huffmanCoding = tokens.nextToken();
                                this.model.chunks[index].optimize(tok, algorithmType, huffmanCoding);
                            }

                            tag = tokens.nextToken();
                        }

                        tok = tag;
                        // An explicit size fixes usedSize and sets flushed, so the sizes of later
                        // variables add only to totalSize.
                        if (this.removePrefix(tag).equals(sizeKeyword) && tokens.nextToken().equals(assignKeyword)) {
                            this.model.chunks[index].usedSize = Integer.parseInt(trimLastChar(tokens.nextToken()));
                            this.model.chunks[index].flushed = true;
                            tok = tokens.nextToken();
                        }

                        if (this.removePrefix(tok).equals(contentKeyword)) {
                            if (tokens.nextToken().equals(openKeyword)) {
                                int size = 0;
                                String name = "%";
                                Vector names = new Vector();

                                // Tokens are read in pairs: a name, then a separator that is only
                                // checked against the close keyword. For "a , b , c" followed by
                                // the close keyword, this collects a, b and c and sets varCount to
                                // 3.
                                while(!name.equals(closeKeyword)) {
                                    if (!(tag = tokens.nextToken()).equals(",") && !tag.equals(closeKeyword)) {
                                        names.addElement(new String(tag));
                                        ++size;
                                    }

                                    if (tag.equals(closeKeyword)) {
                                        break;
                                    }

                                    name = tokens.nextToken();
                                }

                                this.model.chunks[index].varCount = size;
                                this.model.chunks[index].setVarNames(names);
                            }
                        } else {
                            // The error is reported and parsing continues with the variable
                            // declarations.
                            DpdlErrorReporter.printErrorAtLine("CHUNK content not declared", 4);
                        }

                        // Each variable must be declared in the order of the content list, as the
                        // chunk name, one separator character and the variable name. Any other
                        // order is reported, and only the name token is consumed for that
                        // variable.
                        for(int k = 0; k < this.model.chunks[index].varCount; ++k) {
                            String var;
                            if ((var = this.removePrefix(tokens.nextToken())).equals(this.model.chunks[index].varNames[k])) {
                                // A type token starting with TAG marks a tagged variable. Its kind
                                // is the hash of the text between a four-character prefix and the
                                // final character, cut to one byte. While the chunk is not
                                // flushed, each tag adds 1 to usedSize.
                                if ((tag = tokens.nextToken()).substring(0, 3).equals("TAG")) {
                                    this.model.chunks[index].ready = false;
                                    this.model.chunks[index].varPresent[k] = true;
                                    this.model.chunks[index].varKinds[k] = (byte)tag.substring(4, tag.length() - 1).hashCode();
                                    if (!this.model.chunks[index].flushed) {
                                        ++this.model.chunks[index].usedSize;
                                    }

                                    tag = tokens.nextToken();
                                    // After a tag, the name keyword makes the following type token
                                    // the chunk's key field; otherwise the token just read is the
                                    // type.
                                    if (tag.equals(nameKeyword)) {
                                        tag = tokens.nextToken();
                                        this.declareContent(tag, index, k);
                                        Type type = new Type(unquote(tag));
                                        this.model.chunks[index].setKeyField(type.type_, this.model.chunks[index].varNames[k], k);
                                    } else {
                                        this.declareContent(tag, index, k);
                                    }
                                } else {
                                    // Without a tag, the token just read is the type.
                                    this.model.chunks[index].varPresent[k] = false;
                                    this.declareContent(tag, index, k);
                                }

                                // The assignment then gives the variable's size. While unflushed,
                                // sizes and tags add to usedSize and totalSize follows it, so a
                                // tagged 4-byte variable adds 5; once flushed, only totalSize
                                // grows.
                                if (tokens.nextToken().equals(assignKeyword)) {
                                    this.model.chunks[index].varSizes[k] = Integer.parseInt(trimLastChar(tokens.nextToken()));
                                    if (!this.model.chunks[index].flushed) {
                                        this.model.chunks[index].usedSize += this.model.chunks[index].varSizes[k];
                                        this.model.chunks[index].totalSize = this.model.chunks[index].usedSize;
                                    } else {
                                        this.model.chunks[index].totalSize += this.model.chunks[index].varSizes[k];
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
                        boolean inBlock = true;

                        // Reads switch entries until the close keyword. For each of the six
                        // recognised kinds, one token is skipped and the next must be the enable
                        // keyword for the switch to be logged. Any other token is dropped alone.
                        while(inBlock) {
                            String op = tokens.nextToken();
                            if (op.equals(closeKeyword)) {
                                inBlock = false;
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
                        boolean inBlock = false;
                        String type;
                        // Reads the interface kind and its scope token. If the kind is the none
                        // keyword, both are dropped and the next top-level token is read.
                        String action = type = tokens.nextToken();
                        String tok = tokens.nextToken();
                        if (type.equals(noneKeyword)) {
                            continue;
                        }

                        // For a named scope, the next token names it, and a select keyword
                        // followed by the current selection name logs the interface as loaded.
                        // Entries are then handed to the handler, which reads their tokens itself,
                        // until the close keyword.
                        if (action.equals(interfaceKeyword) && tok.equals(namedScopeKeyword)) {
                            tok = tokens.nextToken();
                            this.handler.setScope(tok);
                            tok = tokens.nextToken();
                            if (tok.equals(selectKeyword)) {
                                tok = tokens.nextToken();
                                if (tok.equals(DpdlSelection.selectionName)) {
                                    tok = DpdlSelection.selectionName;
                                    DpdlInterface.logInterfaceLoaded();
                                }
                            }

                            inBlock = true;

                            while(inBlock) {
                                type = tokens.nextToken();
                                if (type.equals(entryKeyword)) {
                                    this.handler.parseEntries(tokens, namedScopeKeyword);
                                }

                                if (type.equals(closeKeyword)) {
                                    inBlock = false;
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

                            inBlock = true;

                            while(inBlock) {
                                type = tokens.nextToken();
                                if (type.equals(entryKeyword)) {
                                    this.handler.parseEntries(tokens, anonymousScopeKeyword);
                                }

                                if (type.equals(closeKeyword)) {
                                    inBlock = false;
                                }
                            }
                        }
                        break;
                    }
                    case 5: {
                        boolean ok;
                        String tok = tokens.nextToken();
                        // Only the DPDL_Script class runs; any other value is logged and reported
                        // as failed.
                        if (!tok.equals("DPDL_Script")) {
                            LogDpdlMsg("undefined scripting class...", 3);
                            ok = false;
                        } else {
                            if (this.interpreter == null) {
                                this.interpreter = new DpdlInterpreter(this.engine);
                            }

                            tok = tokens.nextToken();
                            // Only an OnInit() block is executed, and the token after it is
                            // skipped. Any other token ends this construct as successful without
                            // running code.
                            if (tok.equals("OnInit()") && this.interpreter != null) {
                                tokens.nextToken();
                                String line = "";
                                String type = "null";

                                // collect the embedded code line by line, "nl" ends a line
                                while(!type.equals(closeKeyword)) {
                                    // Tokens are joined with single spaces until "nl", so the
                                    // interpreter receives one trimmed line per "nl".
                                    String tag = tokens.nextToken();
                                    type = tag;
                                    if (!tag.equals(closeKeyword)) {
                                        if (!tag.equals("nl")) {
                                            line = line + tag + " ";
                                        } else {
                                            line = line.trim();
                                            if (line.startsWith("include")) {
                                                // Drops the first nine characters (include, the
                                                // space added by joining, and one more) and the last
                                                // two, then passes the rest to includeFile.
                                                line = line.substring(9, line.length() - 2);
                                                this.interpreter.includeFile(line, "");
                                            } else {
                                                this.interpreter.addLine(line);
                                            }

                                            line = "";
                                        }
                                    }
                                }

                                if (this.interpreter == null) {
                                    LogDpdlMsg("Couldn't access Scripting plugin", 3);
                                    ok = false;
                                } else {
                                    // Collected lines run only once the whole block has been read.
                                    this.interpreter.executeAll();
                                    LogDpdlMsg("finished running embedded code", 3);
                                    ok = true;
                                }
                            } else {
                                ok = true;
                            }
                        }

                        if (!ok) {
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

            // The chunks are handed on and their specs loaded only after the whole body has been consumed.
            this.model.passChunksToProperties();
            this.handler.loadChunkSpecs(this.model.getChunks());
            parsed = true;
        } else {
            DpdlRuntime.flushRuntime();
            parsed = false;
        }

        return parsed;
    }

    private String removePrefix(String token) {
        // Strips the most recent chunk's name and one following character, so it needs createChunk
        // to have run; for example, chunk "data" and token "data.size" give "size".
        return token.substring(this.model.chunks[this.model.getLastIndex()].chunkName.length() + 1, token.length());
    }

    private static String trimLastChar(String s) {
        // Drops the final character; for example, "40;" gives "40".
        return s.substring(0, s.length() - 1);
    }

    private static String unquote(String s) {
        // Removes the first and last characters, so a quoted "int" becomes int.
        return s.substring(1, s.length() - 1);
    }

    /**
     * Stores the type for variable varIndex of chunk chunkIndex and registers its entry. varNames
     * must already be set for that index.
     */
    private void declareContent(String typeStr, int chunkIndex, int varIndex) {
        Type type = new Type(unquote(typeStr));
        this.model.chunks[chunkIndex].varTypes[varIndex] = type;
        this.model.chunks[chunkIndex].addIndexedEntry(varIndex, this.model.chunks[chunkIndex].varTypes[varIndex].type_, this.model.chunks[chunkIndex].varNames[varIndex]);
    }
}
