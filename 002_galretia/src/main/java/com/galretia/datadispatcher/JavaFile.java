/*
 * Wraps a java.io.File behind IFile so callers can list, rename, move, delete and recursively copy
 * files and folders. Listings go through replaceable filters that drop entries the platform
 * reports as hidden; setHiddenPaths rebuilds those filters to also drop entries by name, and list
 * hands the same names to every child it returns, so deeper listings apply the same rules. Two
 * copy families exist: one reports to an AbstractFilesTask and copies file bytes itself through
 * memory-mapped channels, the other reports to a ProgressIndicator and delegates byte copying to
 * DiskProperties or FileHelper. Failures surface as null or false results rather than exceptions.
 */
package com.galretia.datadispatcher;

import com.galretia.exceptions.ExceptionCantCopyFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.userinterface.devicepane.FilesTask.AbstractFilesTask;
import com.galretia.utils.DiskProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;

public final class JavaFile implements IFile {

    /**
     * Replaced by rename and move only when they succeed, so this instance follows the file to its
     * new path; copy returns a new instance instead.
     */
    private File            pFile;

    private static char     separatorChar = File.separatorChar;

    /**
     * Display override set through setName; when null, getName falls back to the file's own name,
     * while rename, move and copy always use the real file name.
     */
    private String          name          = null;

    /**
     * Names tested against the end of each listed entry's absolute path; the same array reference
     * is handed to every child built by list.
     */
    private String[]        hiddenPaths;

    /**
     * Default filter, used until setHiddenPaths replaces it, that rejects only entries
     * File.isHidden reports.
     */
    private FileFilter      filesAndFoldersFilter = new FileFilter() {
                                                      public boolean accept(
                                                              File pathname) {
                                                          return filesAndFoldersFilterAccept(pathname);
                                                      }
                                                  };

    private FileFilter      filesOnlyFilter       = new FileFilter() {
                                                      public boolean accept(
                                                              File pathname) {
                                                          return filesOnlyFilterAccept(pathname);
                                                      }
                                                  };

    private FileFilter      foldersFilter         = new FileFilter() {
                                                      public boolean accept(
                                                              File pathname) {
                                                          return foldersFilterAccept(pathname);
                                                      }
                                                  };

    /**
     * Leaves pFile unset; nothing in this class assigns it afterwards.
     */
    public JavaFile() {

    }

    /**
     * The main constructor
     * 
     * @param pathname
     *            The complete pathname
     */
    public JavaFile( String pathname ) {
        this.pFile = new File( pathname );
    }

    /**
     * Wraps an existing File directly, letting list build children without rebuilding a path
     * string.
     */
    private JavaFile( File file ) {
        pFile = file;
    }

    public JavaFile[] listFiles() {
        return list( filesAndFoldersFilter );
    }

    public JavaFile[] listOnlyFiles() {
        return list( filesOnlyFilter );
    }

    public JavaFile[] listFolders() {
        return list( foldersFilter );
    }

    /**
     * A null filter would list every entry, hidden ones included; the public listing methods
     * always pass one of the filter fields.
     */
    private JavaFile[] list( FileFilter filter ) {
        File[] files = null;
        if ( filter == null ) {
            files = pFile.listFiles();
        } else {
            files = pFile.listFiles( filter );
        }

        // Returns null rather than an empty array when the folder is empty, is not a directory or
        // cannot be read, so callers must check for null.
        if ( files != null && files.length > 0 ) {
            JavaFile[] list = null;
            list = new JavaFile[files.length];
            for ( int i = 0; i < files.length; i++ ) {
                list[i] = new JavaFile( files[i] );
                // Passing hiddenPaths on also rebuilds the child's filters, so listing that child
                // hides the same names.
                list[i].setHiddenPaths( hiddenPaths );
            }
            return list;
        }
        return null;
    }

    public File getData() {
        return pFile;
    }

    /**
     * Return the filename separator used on this platform
     */
    public static char getSeparatorChar() {
        return separatorChar;
    }

    public boolean isDirectory() {
        return pFile.isDirectory();
    }

    public boolean isHidden() {
        return pFile.isHidden();
    }

    public String getAbsolutePath() {
        return pFile.getAbsolutePath();
    }

    public String getName() {
        if ( name == null ) {
            return pFile.getName();
        }
        return name;
    }

    public long length() {
        return pFile.length();
    }

    public Date lastModified() {
        // File.lastModified gives 0 for a missing file, which yields a Date at the epoch.
        return new java.util.Date( pFile.lastModified() );
    }

    /**
     * @param name
     * @return true if the file has been successfully renamed, else false
     */
    public boolean rename( String name ) {
        String path = pFile.getAbsolutePath();
        // Keeps everything up to and including the last separator; for example "/a/b/c.txt"
        // becomes "/a/b/", and renaming to "d.txt" targets "/a/b/d.txt".
        path = path.substring( 0, path.lastIndexOf( separatorChar ) + 1 );
        File newFile = null;
        newFile = new File( path + name );
        // On failure pFile is left unchanged, so this instance still points at the old path.
        if ( newFile != null && pFile.renameTo( newFile ) ) {
            pFile = newFile;
            return true;
        }
        return false;
    }

    /**
     * @param progress
     *            Indicator to track the progress of this file delete action
     */
    public boolean delete( AbstractFilesTask progress ) {
        // Children are removed first because File.delete fails on a non-empty directory; the
        // result reflects only this entry's own deletion, and child failures are ignored.
        if ( pFile.isDirectory() ) {
            delete( pFile.listFiles(), progress );
        }
        // The progress index advances once per deleted entry, deepest entries first and this entry
        // last.
        if ( progress != null ) {
            progress.progress( pFile.getName(), progress.getIndexCurrentFile(), 2 );
            progress.incIndexCurrentFile();
        }
        return pFile.delete();
    }

    /**
     * @param files
     * @param progress
     *            Indicator to track the progress of this file delete action
     */
    private void delete( File[] files, AbstractFilesTask progress ) {
        // A null array, as listFiles gives for an unreadable folder, is skipped silently.
        if ( files != null ) {
            for ( int i = 0; i < files.length; i++ ) {
                if ( files[i].isDirectory() ) {
                    delete( files[i].listFiles(), progress );
                }
                if ( progress != null ) {
                    progress.progress( files[i].getName(), progress.getIndexCurrentFile(), 2 );
                    progress.incIndexCurrentFile();
                }
                files[i].delete();
            }
        }
    }

    /**
     * @param dest
     * @param progress
     *            Indicator to track the progress of this file move action
     * @return same JavaFile instance (object) with the new path
     */
    public IFile move( IFile dest, AbstractFilesTask progress ) {
        // Progress is counted before the rename is attempted, so a failed move still advances the
        // index.
        if ( progress != null ) {
            progress.progress( getName(), progress.getIndexCurrentFile(), 2 );
            progress.incIndexCurrentFile();
        }
        // The cast throws ClassCastException if dest is another IFile implementation; the target
        // is dest's folder plus this file's own name.
        File srcFile = ( ( JavaFile )dest ).getFile();
        File newFile = null;
        newFile = new File( srcFile, pFile.getName() );
        // renameTo can fail, for example across file systems, in which case null is returned and
        // pFile is unchanged.
        if ( newFile != null && pFile.renameTo( newFile ) ) {
            pFile = newFile;
            return this;
        }
        return null;
    }

    private File getFile() {
        return pFile;
    }

    /**
     * @param dest
     * @param progress
     *            Indicator to track the progress of this file copy action
     */
    public IFile copy( IFile dest, AbstractFilesTask progress ) {
        // Progress is counted once per entry on entry to the method, whether or not the copy then
        // succeeds.
        if ( progress != null ) {
            progress.progress( pFile.getName(), progress.getIndexCurrentFile(), 2 );
            progress.incIndexCurrentFile();
        }
        // An existing regular file at the target is never overwritten and yields null, while an
        // existing folder is merged into.
        String destPathName = FileHelper.ensureLastFSEP( dest.getAbsolutePath() );
        String s = destPathName + pFile.getName();
        File destFile = new File( s );
        if ( destFile.exists() && !isDirectory() ) {
            return null;
        }
        // newFile names the same target as destFile, but built from dest's File instead of the
        // path string.
        File srcFile = ( ( JavaFile )dest ).getFile();
        File newFile = null;
        newFile = new File( srcFile, pFile.getName() );
        if ( isDirectory() ) {
            boolean childrenCopied = true;
            try {
                // Inside this branch isDirectory() is true, so the test reduces to: the target
                // already exists, or FileHelper.checkAndCreate returns non-null for it.
                if ( ( destFile.exists() || ( !isDirectory() && destFile.createNewFile() ) )
                        || ( isDirectory() && FileHelper.checkAndCreate( destFile
                                .getAbsolutePath() ) != null ) ) {
                    JavaFile[] files = listFiles();
                    if ( files != null && files.length > 0 ) {
                        for ( int i = 0; i < files.length; i++ ) {
                            // A failing child marks the whole result null, but the remaining
                            // children are still attempted.
                            if ( files[i].copy( new JavaFile( newFile ), progress ) == null ) {
                                childrenCopied = false;
                            }
                        }
                    }
                } else {
                    return null;
                }

                return childrenCopied ? new JavaFile( newFile ) : null;
            } catch ( IOException e ) {
                e.printStackTrace();
            }
            return null;
        } else {
            FileChannel in = null;
            FileChannel out = null;

            // Each mapped region is at most Integer.MAX_VALUE bytes, the largest size
            // FileChannel.map accepts; a 5368709120-byte file is copied as 2147483647, 2147483647
            // and 1073741826 bytes.
            try {
                in = new FileInputStream( pFile ).getChannel();
                // FileOutputStream creates or truncates the target; a zero-length source skips the
                // loop and leaves an empty file.
                out = new FileOutputStream( newFile ).getChannel();
                long size = in.size();
                long pos = 0;
                while ( pos < size ) {
                    long chunk = Math.min( size - pos, Integer.MAX_VALUE );
                    MappedByteBuffer buf = in.map( FileChannel.MapMode.READ_ONLY, pos, chunk );
                    // A single write may consume only part of the buffer, so it repeats until the
                    // mapped region is drained.
                    while ( buf.hasRemaining() ) {
                        out.write( buf );
                    }
                    pos += chunk;
                }
                return new JavaFile( newFile );
            } catch ( FileNotFoundException e ) {
                return null;
            } catch ( IOException e ) {
                return null;
            } finally {
                // A failure while closing returns null from finally, which replaces any result
                // already returned from the try block.
                try {
                    if ( in != null ) {
                        in.close();
                    }
                    if ( out != null ) {
                        out.close();
                    }
                } catch ( IOException e ) {
                    return null;
                }
            }
        }
    }

    public IFile copy( IFile dest, ProgressIndicator indicator, boolean uniqueDest ) {
        // Delegates with useNative off, so the copy always goes through FileHelper.standardCopy.
        return copy( dest, indicator, uniqueDest, false );
    }

    public IFile copy( IFile dest, final ProgressIndicator indicator, boolean uniqueDest,
            boolean useNative ) {
        // In native mode the up-front increment is skipped and progress arrives through the
        // JNIProgress callback instead.
        if ( indicator != null && !useNative ) {
            indicator.progressInc( 1 );
        }
        String destPathName = FileHelper.ensureLastFSEP( dest.getAbsolutePath() );
        String s = destPathName + pFile.getName();
        File destFile = new File( s );
        if ( destFile.exists() && !isDirectory() ) {
            // With uniqueDest an existing regular file is deleted first and null is returned if
            // that fails; without it the copy proceeds onto the existing path.
            if ( uniqueDest ) {
                if ( !destFile.delete() ) {
                    return null;
                }
            }
        }
        File srcFile = ( ( JavaFile )dest ).getFile();
        File newFile = null;
        newFile = new File( srcFile, pFile.getName() );
        if ( isDirectory() ) {
            boolean childrenCopied = true;
            try {
                if ( ( destFile.exists() || ( !isDirectory() && destFile.createNewFile() ) )
                        || ( isDirectory() && FileHelper.checkAndCreate( destFile
                                .getAbsolutePath() ) != null ) ) {
                    JavaFile[] files = listFiles();
                    if ( files != null && files.length > 0 ) {
                        for ( int i = 0; i < files.length; i++ ) {
                            // Interruption is checked before each child, so remaining children are
                            // skipped once it is set.
                            if ( indicator != null && indicator.isInterrupted() ) {
                                break;
                            }
                            if ( files[i].copy( new JavaFile( newFile ), indicator, uniqueDest, useNative ) == null ) {
                                childrenCopied = false;
                            }
                        }
                    }
                } else {
                    return null;
                }
                // An interrupted folder copy returns null even when every child copied before the
                // interruption succeeded.
                if ( indicator != null && indicator.isInterrupted() ) {
                    return null;
                }
                return childrenCopied ? new JavaFile( newFile ) : null;
            } catch ( IOException e ) {
                e.printStackTrace();
            }
            return null;
        } else {
            // The native route runs only on Windows; elsewhere useNative changes nothing but the
            // skipped up-front increment.
            if ( useNative && SystemProperties.isWindows() ) {
                JNIProgress jniProgress = new JNIProgress() {

                    @Override
                    public void progress( int nbBlocksWrote, int totalNbBlocks ) {
                        if ( indicator != null ) {
                            // Reports a truncated percentage; for example 3 of 8 blocks gives
                            // 37.5, passed on as 37.
                            indicator.progress( pFile.getName(), ( long )( (double )nbBlocksWrote
                                    / totalNbBlocks * 100 ), 1 );
                        }
                    }

                    @Override
                    public boolean isInterrupted() {
                        if ( indicator != null ) {
                            return indicator.isInterrupted();
                        }
                        return false;
                    }

                    @Override
                    public void progress( int currentFileIndex, int nbBlocksWrote,
                            int totalNbBlocks ) {
                        // The file index is ignored and the report is forwarded to the
                        // two-argument form.
                        progress( nbBlocksWrote, totalNbBlocks );
                    }
                };
                try {
                    // Interruption and copy failure both end as null, so callers cannot tell them
                    // apart from the result.
                    DiskProperties.copyFile( pFile.getAbsolutePath(), newFile.getAbsolutePath(),
                                             jniProgress );
                } catch ( ExceptionCantCopyFile e ) {
                    return null;
                } catch ( ExceptionInterrupt e ) {
                    return null;
                }
            } else {
                try {
                    FileHelper.standardCopy( pFile.getAbsolutePath(), newFile.getAbsolutePath(),
                                             indicator );
                } catch ( ExceptionCantCopyFile e ) {
                    return null;
                } catch ( ExceptionInterrupt e ) {
                    return null;
                }
            }
            // The returned instance gets no hidden paths, so it starts with the default filters.
            return new JavaFile( newFile );
        }
    }

    public IFile createNewFolder( String name ) {
        // Only a directory with a non-empty name can hold a new folder; anything else returns
        // null.
        if ( isDirectory() && name != null && name.length() != 0 ) {
            String finalName = FileHelper.ensureLastFSEP( getAbsolutePath() ) + name;
            // An existing entry of that name, file or folder, counts as failure rather than reuse.
            if ( FileHelper.fileExist( finalName )
                    || FileHelper.checkAndCreate( finalName ) == null ) {
                return null;
            }
            return new JavaFile( new File( finalName ) );
        }
        return null;
    }

    public void setName( String name ) {
        // Changes only what getName reports; the file on disk keeps its name.
        this.name = name;
    }

    private boolean filesAndFoldersFilterAccept( File pathname ) {
        return !pathname.isHidden();
    }

    private boolean filesOnlyFilterAccept( File pathname ) {
        return !pathname.isHidden() && !pathname.isDirectory();
    }

    private boolean foldersFilterAccept( File pathname ) {
        return !pathname.isHidden() && pathname.isDirectory();
    }

    /**
     * @param hiddenPaths
     *            : list of folders which isn't shown
     */
    public void setHiddenPaths( final String[] hiddenPaths ) {
        // Each rebuilt filter first applies the matching default check. A name matches when the
        // absolute path ends with a separator plus that name, so "tmp" hides "/x/tmp" but not
        // "/x/mytmp".
        this.hiddenPaths = hiddenPaths;

        filesAndFoldersFilter = new FileFilter() {

            public boolean accept( File pathname ) {
                if ( !filesAndFoldersFilterAccept( pathname ) ) {
                    return false;
                }

                if ( pathname.isHidden() ) {
                    return false;
                }

                // Dot-prefixed names are rejected inside the loop, so here they are hidden only
                // when hiddenPaths is non-empty; files as well as folders are matched by suffix.
                if ( hiddenPaths != null && hiddenPaths.length > 0 ) {

                    for ( int i = 0; i < hiddenPaths.length; i++ ) {
                        if ( pathname.getAbsolutePath().endsWith(
                                                                  File.separator + hiddenPaths[i] )
                                || pathname.getName().startsWith( "." ) ) {
                            return false;
                        }
                    }
                }
                return true;
            }
        };

        filesOnlyFilter = new FileFilter() {

            public boolean accept( File pathname ) {
                if ( !filesOnlyFilterAccept( pathname ) ) {
                    return false;
                }

                // Unlike the other two filters, this one always rejects dot-prefixed names and
                // never consults hiddenPaths.
                if ( pathname.isHidden() || pathname.getName().startsWith( "." ) ) {
                    return false;
                }

                return true;
            }
        };

        foldersFilter = new FileFilter() {

            public boolean accept( File pathname ) {
                if ( !foldersFilterAccept( pathname ) ) {
                    return false;
                }

                if ( pathname.isHidden() || !pathname.isDirectory() ) {
                    return false;
                }

                // As in the combined filter, dot-prefixed folders are hidden only when hiddenPaths
                // has at least one entry.
                if ( hiddenPaths != null && hiddenPaths.length > 0 ) {
                    for ( int i = 0; i < hiddenPaths.length; i++ ) {
                        if ( pathname.getAbsolutePath().endsWith(
                                                                  File.separator + hiddenPaths[i] )
                                || pathname.getName().startsWith( "." ) ) {
                            return false;
                        }
                    }
                }
                return true;
            }
        };
    }
}
