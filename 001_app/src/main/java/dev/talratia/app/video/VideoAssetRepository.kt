/*
 * Keeps each video as a directory named by its id under the root's "media" folder, holding the
 * video file and an asset.properties metadata file. Recordings and imports are first built in a
 * dot-prefixed temporary directory. Their metadata is written and their data synced, and only then
 * is the directory moved to its id name. recent() and reopen() read those committed directories
 * back and re-inspect the file through the backend for its timeline. commitRecording expects the
 * target that beginRecording returned.
 */
package dev.talratia.app.video

import dev.talratia.app.data.repository.WorkspaceFileStorage
import dev.talratia.video.VideoFileReader
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.time.Instant
import java.util.Locale
import java.util.Properties
import java.util.UUID
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class VideoAssetRepository(
    private val root:()->File,
    private val backend:VideoBackend,
){
    /**
     * Needs at least 528 MiB free, which is the 512 MiB reserve plus 16 MiB. The title keeps only
     * the first 160 characters of the source name.
     */
    fun beginRecording(sourceName:String):RecordingTarget{
        val media=File(root(),"media").apply{Files.createDirectories(toPath())}
        // Reserve plus 16 MiB of headroom for the recording itself.
        require(media.usableSpace>=RESERVE_BYTES+16L*1024*1024){"Недостаточно места для записи."}
        val id=UUID.randomUUID().toString()
        // The leading dot keeps this unfinished directory out of recent(), which skips
        // dot-prefixed names.
        val directory=Files.createTempDirectory(media.toPath(),".recording-").toFile()
        return RecordingTarget(id,"Android · ${sourceName.take(160)} · ${Instant.now()}",directory)
    }

    fun commitRecording(target:RecordingTarget,end:RecordingEnd):VideoAsset{
        // The recording must already exist as a regular file holding 1 byte up to MAX_BYTES.
        require(target.file.isFile&&target.file.length()in 1..MAX_BYTES){"Запись не содержит готового MP4."}
        // Inspection runs before any metadata is written, so a file the backend rejects leaves no
        // asset.properties behind.
        val timeline=backend.inspect(target.file)
        val metadata=Properties().apply{
            setProperty("version","1")
            setProperty("id",target.id)
            setProperty("title",target.title)
            setProperty("file",target.file.name)
            setProperty("source","android-recording")
            setProperty("completion",end.name)
        }
        val storage=WorkspaceFileStorage()
        storage.writeAtomic(File(target.directory,"asset.properties")){
            metadata.store(it,"Snapper local recording")
        }
        // Opening in append mode leaves the content intact, and syncing the descriptor forces the
        // video data to storage before the directory is renamed.
        FileOutputStream(target.file,true).use{it.fd.sync()}
        // target.directory was created inside media, so the asset ends up at media/<id>, the
        // layout reopen() checks for.
        val destination=File(target.directory.parentFile,target.id)
        storage.move(target.directory,destination)
        return VideoAsset(target.id,target.title,File(destination,target.file.name),timeline)
    }

    suspend fun importVideo(file:File):VideoAsset{
        // Only the extension is checked here; whether the contents are usable is left to the
        // backend inspection below.
        require(file.extension.lowercase(Locale.ROOT)in setOf("mp4","mov")){
            "Выберите MP4 или MOV с видео H.264 SDR."
        }
        require(file.isFile&&file.length()in 1..MAX_BYTES){
            "Допустим непустой видеофайл размером до 2 GiB."
        }
        val target=File(root(),"media").apply{mkdirs()}
        // Example: a 100 MiB file needs 612 MiB free in the media folder.
        require(target.usableSpace>=file.length()+RESERVE_BYTES){
            "Недостаточно места для копии видео (нужен запас 512 MiB)."
        }
        val id=UUID.randomUUID().toString()
        val staging=Files.createTempDirectory(target.toPath(),".import-").toFile()
        // Set only after the move succeeds, so any earlier failure or cancellation deletes the
        // staging directory in finally.
        var committed=false
        try{
            val local=File(staging,"original.${file.extension.lowercase(Locale.ROOT)}")
            file.inputStream().use{input->
                local.outputStream().use{output->
                    val buffer=ByteArray(256*1024)
                    var copied=0L
                    while(true){
                        // Checked before every 256 KiB chunk so that cancelling stops a long copy
                        // promptly.
                        currentCoroutineContext().ensureActive()
                        val read=input.read(buffer)
                        if(read<0)break
                        copied+=read
                        // Counts the bytes actually copied, so a source that grows past its
                        // checked length still fails at 2 GiB.
                        require(copied<=MAX_BYTES){"Видеофайл превышает 2 GiB."}
                        output.write(buffer,0,read)
                    }
                }
            }
            val timeline=backend.inspect(local)
            currentCoroutineContext().ensureActive()
            val metadata=Properties().apply{
                setProperty("version","1")
                setProperty("id",id)
                setProperty("title",file.name)
                setProperty("file",local.name)
            }
            val storage=WorkspaceFileStorage()
            storage.writeAtomic(File(staging,"asset.properties")){
                metadata.store(it,"Snapper local video")
            }
            FileOutputStream(local,true).use{it.fd.sync()}
            val destination=File(target,id)
            storage.move(staging,destination)
            committed=true
            return VideoAsset(id,file.name,File(destination,local.name),timeline)
        }finally{if(!committed)staging.deleteRecursively()}
    }

    /**
     * Takes the 20 most recently modified committed directories before parsing them. An entry that
     * fails to load or inspect is dropped, not replaced, so fewer than 20 can come back.
     */
    fun recent():List<RecentVideo> =
        File(root(),"media").listFiles().orEmpty()
            .filter{it.isDirectory&&!it.name.startsWith('.')&&File(it,"asset.properties").isFile}
            .sortedByDescending{it.lastModified()}
            .take(20)
            .mapNotNull{directory->
            runCatching{
                val metadata=File(directory,"asset.properties")
                // Refuses metadata larger than 8 KiB before loading it.
                require(metadata.length()<=8192)
                val properties=Properties().apply{metadata.inputStream().use(::load)}
                val file=File(directory,properties.getProperty("file"))
                val timeline=backend.inspect(file)
                // Audio presence and the quarter-turn count come from VideoFileReader, separately
                // from the backend timeline.
                val (audioTracks,quarterTurns)=VideoFileReader().tracks(file)
                RecentVideo(directory,properties.getProperty("title","Видео"),timeline.durationUs,
                    "${timeline.width}×${timeline.height}",file.length(),audioTracks>0,quarterTurns)
            }.getOrNull()
        }

    fun reopen(directory:File):VideoAsset{
        // Accepts only directories that sit directly inside media after resolving links and
        // relative parts.
        require(directory.canonicalFile.parentFile==File(root(),"media").canonicalFile)
        val metadata=File(directory,"asset.properties")
        require(metadata.length()<=8192)
        val properties=Properties().apply{metadata.inputStream().use(::load)}
        // Also requires the stored id to match the directory name, which commit and import ensure
        // by moving to media/<id>.
        require(properties.getProperty("version")=="1"&&properties.getProperty("id")==directory.name)
        val file=File(directory,properties.getProperty("file"))
        // Comparing canonical parents rejects a "file" value that leads outside the directory.
        val contained=file.canonicalFile.parentFile==directory.canonicalFile
        require(contained&&file.name in setOf("original.mp4","original.mov")&&file.isFile&&file.length()in 1..MAX_BYTES)
        return VideoAsset(directory.name,properties.getProperty("title","Видео"),file,backend.inspect(file))
    }

    companion object{
        /**
         * 2 GiB, the size limit for both imports and recordings.
         */
        const val MAX_BYTES=2L*1024*1024*1024
        /**
         * 512 MiB of free space kept beyond what a new video needs.
         */
        const val RESERVE_BYTES=512L*1024*1024
    }
}
