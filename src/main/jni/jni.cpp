/* jni.cpp - Native frame processing for AnnoyingFruit: decodes the camera's NV21 frames and finds
 * the faces in them with OpenCV's cascade classifier, each face keeping its id from frame to frame.
 */

#include <jni.h>

#include <algorithm>
#include <string>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>

// Cascade copied by FruitsActivity.copyAssets from the assets into external storage.
static const char *CASCADE_FILE = "/.annoying/FD_frontalface.xml";

// Values of each face record that AnnoyingFruit.JNIGetPositions reads.
static const int RECORD_SIZE = 11;

// A tracked face: its id and where it was last found.
struct Face {
	int id;
	cv::Rect box;
};

static cv::CascadeClassifier classifier;
static std::vector<Face> faces;

// Loads the cascade from external storage once it is there.
static bool loadClassifier(JNIEnv *env) {
	if (classifier.empty()) {
		jclass environment = env->FindClass("android/os/Environment");
		jmethodID get_directory = env->GetStaticMethodID(environment, "getExternalStorageDirectory", "()Ljava/io/File;");
		jobject directory = env->CallStaticObjectMethod(environment, get_directory);
		jmethodID get_path = env->GetMethodID(env->GetObjectClass(directory), "getPath", "()Ljava/lang/String;");
		jstring path = (jstring) env->CallObjectMethod(directory, get_path);

		const char *path_chars = env->GetStringUTFChars(path, NULL);
		classifier.load(std::string(path_chars) + CASCADE_FILE);
		env->ReleaseStringUTFChars(path, path_chars);
	}
	return !classifier.empty();
}

// Distance between the centres of two boxes.
static double distance(const cv::Rect &a, const cv::Rect &b) {
	cv::Point2d difference = (a.tl() + a.br()) / 2 - (b.tl() + b.br()) / 2;
	return cv::norm(difference);
}

// Gives each box the id of the tracked face found near it, or else the lowest id that no face
// holds. Faces not found are forgotten.
static void track(const std::vector<cv::Rect> &boxes) {
	std::vector<Face> found;
	std::vector<bool> matched(faces.size(), false);
	std::vector<cv::Rect> new_boxes;

	// Faces still near where they were, the nearest first.
	for (const cv::Rect &box : boxes) {
		int best = -1;
		double best_distance = 0;
		for (size_t i = 0; i < faces.size(); i++) {
			double face_distance = distance(box, faces[i].box);
			if (matched[i] || face_distance > faces[i].box.width / 2.0) continue;
			if (best == -1 || face_distance < best_distance) {
				best = i;
				best_distance = face_distance;
			}
		}
		if (best == -1) {
			new_boxes.push_back(box);
		} else {
			matched[best] = true;
			found.push_back({faces[best].id, box});
		}
	}

	// New faces, from left to right.
	for (const cv::Rect &box : new_boxes) {
		int id = 0;
		while (std::any_of(found.begin(), found.end(), [id](const Face &face) { return face.id == id; })) id++;
		found.push_back({id, box});
	}
	faces = found;
}

extern "C" JNIEXPORT jintArray JNICALL Java_com_selvalor_orange_AnnoyingFruit_JNIProcess(JNIEnv *env, jobject,
		jbyteArray frame, jintArray decoded_frame, jint width, jint height, jint rotation, jint camera) {
	// A frame of another size than the preview's (while the size changes) holds no face.
	if (env->GetArrayLength(frame) < width * height * 3 / 2 || env->GetArrayLength(decoded_frame) < width * height) {
		faces.clear();
		return env->NewIntArray(0);
	}

	// Decode NV21 to BGRA, whose bytes read as ARGB ints.
	jbyte *frame_bytes = env->GetByteArrayElements(frame, NULL);
	cv::Mat image;
	cv::cvtColor(cv::Mat(height + height / 2, width, CV_8UC1, frame_bytes), image, cv::COLOR_YUV2BGRA_NV21);
	env->ReleaseByteArrayElements(frame, frame_bytes, JNI_ABORT);

	// Show it as the preview does: the front camera mirrored, then turned upright.
	if (camera == 1) cv::flip(image, image, 1);
	if (rotation == 0) cv::rotate(image, image, cv::ROTATE_90_CLOCKWISE);
	if (rotation == 270) cv::rotate(image, image, cv::ROTATE_180);
	env->SetIntArrayRegion(decoded_frame, 0, width * height, (jint *) image.data);

	// Find the faces, from left to right.
	std::vector<cv::Rect> boxes;
	if (loadClassifier(env)) {
		cv::Mat gray;
		cv::cvtColor(image, gray, cv::COLOR_BGRA2GRAY);
		cv::equalizeHist(gray, gray);
		int minimum = std::min(gray.cols, gray.rows) / 12;
		classifier.detectMultiScale(gray, boxes, 1.1, 3, 0, cv::Size(minimum, minimum));
		std::sort(boxes.begin(), boxes.end(), [](const cv::Rect &a, const cv::Rect &b) { return a.x < b.x; });
	}
	track(boxes);

	// Each record: id, outer corners of the left and right eyes, top-left and bottom-right corners
	// of the mouth, and the face's size, all from the face box's proportions.
	std::vector<jint> positions;
	for (const Face &face : faces) {
		const cv::Rect &box = face.box;
		jint record[RECORD_SIZE] = {
			face.id,
			box.x + box.width * 20 / 100, box.y + box.height * 38 / 100,
			box.x + box.width * 80 / 100, box.y + box.height * 38 / 100,
			box.x + box.width * 30 / 100, box.y + box.height * 70 / 100,
			box.x + box.width * 70 / 100, box.y + box.height * 86 / 100,
			box.width, box.height
		};
		positions.insert(positions.end(), record, record + RECORD_SIZE);
	}
	jintArray result = env->NewIntArray(positions.size());
	env->SetIntArrayRegion(result, 0, positions.size(), positions.data());
	return result;
}

extern "C" JNIEXPORT void JNICALL Java_com_selvalor_orange_AnnoyingFruit_JNIReset(JNIEnv *, jobject) {
	// Forget every face.
	faces.clear();
}
